package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOCommands;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Map;

/**
 * The SL3 side of a Plus EV1 in SL1: its reader, GET_VERSION, the AES first authentication, and
 * the ISO select and external authenticate.
 * The security level switches, ISO layer 4, the proximity check and the originality check without
 * a key are not part of the terminal's jobs.
 */
class PlusSectorHelper implements IPlusEV1SL3 {
    private static final String NOT_PART_OF_THE_JOBS = " is not part of the terminal's jobs";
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
        throw new UnsupportedOperationException("switchToSL3" + NOT_PART_OF_THE_JOBS);
    }

    /** The AES first authentication of the SL3 cards (PlusCardBase), on the card's SL1 layer. */
    void authenticateWithKey(boolean first, IKeyData keyData, int keyNumber, byte[] pcdCap2) {
        new PlusSL3Card(modules).authenticateFirst(keyNumber, keyData, pcdCap2);
    }

    void switchSectorsToSL3(IKeyData keyData, Map<Integer, IKeyData> sectorKeys) {
        throw new UnsupportedOperationException("switchSectorsToSL3" + NOT_PART_OF_THE_JOBS);
    }

    void switchSectorToSL3(IKeyData keyData, int sector, IKeyData sectorKey) {
        throw new UnsupportedOperationException("switchSectorToSL3" + NOT_PART_OF_THE_JOBS);
    }

    void switchSectorsToSL1SL3Mix(IKeyData keyData, Map<Integer, IKeyData> sectorKeys) {
        throw new UnsupportedOperationException("switchSectorsToSL1SL3Mix" + NOT_PART_OF_THE_JOBS);
    }

    void switchSectorToSL1SL3Mix(IKeyData keyData, int sector, IKeyData sectorKey) {
        throw new UnsupportedOperationException("switchSectorToSL1SL3Mix" + NOT_PART_OF_THE_JOBS);
    }

    byte[] getVersion() {
        return PlusFactory.getInstance().getVersion(modules);
    }

    void enableIsoLayer4() {
        throw new UnsupportedOperationException("enableIsoLayer4" + NOT_PART_OF_THE_JOBS);
    }

    void disableIsoLayer4() {
        throw new UnsupportedOperationException("disableIsoLayer4" + NOT_PART_OF_THE_JOBS);
    }

    byte[] activateIsoLayer4() {
        throw new UnsupportedOperationException("activateIsoLayer4" + NOT_PART_OF_THE_JOBS);
    }

    void proximityCheck(IKeyData keyData, int rounds) {
        throw new UnsupportedOperationException("proximityCheck" + NOT_PART_OF_THE_JOBS);
    }

    boolean doOriginalityCheck() {
        throw new UnsupportedOperationException("doOriginalityCheck" + NOT_PART_OF_THE_JOBS);
    }
}
