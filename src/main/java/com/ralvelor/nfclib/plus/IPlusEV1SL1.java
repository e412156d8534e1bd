/*
 * Operations of a Plus EV1 still in SL1: switching the card or its sectors to SL3 or mixed mode,
 * originality and proximity checks, ISO layer 4 control, and ISO select and external
 * authentication.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Map;

public interface IPlusEV1SL1 extends IPlusSL1 {
    void switchToSL3(IKeyData keyData);

    boolean doOriginalityCheck(IKeyData keyData);

    boolean doOriginalityCheck();

    /**
     * Each sector switch has two forms: one takes a map from sector number to key, the other a
     * single sector and its key.
     */
    void sectorSwitchToSL3(IKeyData keyData, Map<Integer, IKeyData> sectorKeys);

    void sectorSwitchToSL3(IKeyData keyData, int sector, IKeyData sectorKey);

    void sectorSwitchToSL1SL3Mix(IKeyData keyData, Map<Integer, IKeyData> sectorKeys);

    void sectorSwitchToSL1SL3Mix(IKeyData keyData, int sector, IKeyData sectorKey);

    byte[] getVersion();

    void enableLayer4Activation();

    void disableLayer4Activation();

    byte[] activateLayer4();

    /**
     * Gives the IPlusEV1SL3 view of the same card.
     */
    IPlusEV1SL3 getSL3SectorHelper();

    void proximityCheck(IKeyData keyData, int rounds);

    void isoSelect(byte[] identifier, IKeyData keyData);

    void isoExternalAuthenticate(IKeyData keyData);
}
