package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/**
 * Hands out the Plus SL3 object and tells Plus EV1 and EV2 cards by their version.
 */
public class PlusFactory {
    private static PlusFactory instance;

    public static PlusFactory getInstance() {
        if (instance == null)
            instance = new PlusFactory();
        return instance;
    }

    public IPlusSL3 getPlusSL3(CustomModules modules) {
        return new PlusSL3Card(modules);
    }

    /**
     * GET_VERSION (0x60): hardware, software and production parts, each answered after a status
     * byte, 0xAF while more follows. An error status comes as a one-byte array and ends the reading,
     * so a card that refuses the command gives an empty version; one that does not answer makes the
     * exchange throw.
     */
    public byte[] getVersion(CustomModules modules) {
        byte[] version = new byte[0];
        byte[] answer = modules.getTransceive().apduExchange(new byte[] { 0x60 });
        while (answer != null && answer.length > 1) {
            version = CustomModules.getUtility().append(version, Arrays.copyOfRange(answer, 1, answer.length));
            if (answer[0] != (byte) 0xAF)
                break;
            answer = modules.getTransceive().apduExchange(new byte[] { (byte) 0xAF });
        }
        return version;
    }

    /**
     * A Plus EV1 names hardware type 0x02 (Plus) and major version 0x11.
     */
    public boolean isCardPlusEV1(CustomModules modules) {
        byte[] version = getVersion(modules);
        return version.length >= 4 && version[1] == 0x02 && version[3] == 0x11;
    }

    /**
     * A Plus EV2 names hardware type 0x02 (Plus) and major version 0x22.
     */
    public boolean isCardPlusEV2(byte[] version) {
        return version != null && version.length >= 4 && version[1] == 0x02 && version[3] == 0x22;
    }
}
