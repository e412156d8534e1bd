package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOCommands;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Map;

/**
 * The SL3 side of a Plus EV1 in SL1: its reader, GET_VERSION, the AES first authentication, and
 * the ISO select and external authenticate.
 * The security level switches and the Plus EV1 protocol belong to J5.
 */
class PlusSectorHelper implements IPlusEV1SL3 {
    private static final String J5 = " belongs to J5 (MIFARE Plus SL1)";
    private final CustomModules modules;
    private ISOCommands isoCommands;

    PlusSectorHelper(CustomModules modules) {
        this.modules = modules;
    }

    IReader getReader() {
        return modules.getReader();
    }

    void isoSelect(byte[] identifier, IKeyData keyData) {
        isoCommands = new ISOCommands(modules);
        isoCommands.isoSelect(identifier, keyData);
    }

    void isoExternalAuthenticate(IKeyData keyData) {
        if (isoCommands == null)
            isoCommands = new ISOCommands(modules);
        isoCommands.isoExternalAuthenticate(keyData);
    }

    void switchToSL3(IKeyData keyData) {
        throw new UnsupportedOperationException("switchToSL3" + J5);
    }

    /** The AES first authentication of the SL3 cards (PlusCardBase), on the card's SL1 layer. */
    void authenticateWithKey(boolean first, IKeyData keyData, int keyNumber, byte[] pcdCap2) {
        new PlusSL3Card(modules).authenticateFirst(keyNumber, keyData, pcdCap2);
    }

    void switchSectorsToSL3(IKeyData keyData, Map<Integer, IKeyData> sectorKeys) {
        throw new UnsupportedOperationException("switchSectorsToSL3" + J5);
    }

    void switchSectorToSL3(IKeyData keyData, int sector, IKeyData sectorKey) {
        throw new UnsupportedOperationException("switchSectorToSL3" + J5);
    }

    void switchSectorsToSL1SL3Mix(IKeyData keyData, Map<Integer, IKeyData> sectorKeys) {
        throw new UnsupportedOperationException("switchSectorsToSL1SL3Mix" + J5);
    }

    void switchSectorToSL1SL3Mix(IKeyData keyData, int sector, IKeyData sectorKey) {
        throw new UnsupportedOperationException("switchSectorToSL1SL3Mix" + J5);
    }

    byte[] getVersion() {
        return PlusFactory.getInstance().getVersion(modules);
    }

    void enableIsoLayer4() {
        throw new UnsupportedOperationException("enableIsoLayer4" + J5);
    }

    void disableIsoLayer4() {
        throw new UnsupportedOperationException("disableIsoLayer4" + J5);
    }

    byte[] activateIsoLayer4() {
        throw new UnsupportedOperationException("activateIsoLayer4" + J5);
    }

    void proximityCheck(IKeyData keyData, int rounds) {
        throw new UnsupportedOperationException("proximityCheck" + J5);
    }

    boolean doOriginalityCheck() {
        throw new UnsupportedOperationException("doOriginalityCheck" + J5);
    }
}
