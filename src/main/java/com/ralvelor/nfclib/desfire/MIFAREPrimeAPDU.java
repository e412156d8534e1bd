package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * A wrapped native command: class, instruction, P1, P2, then the command header and data as its
 * body and the expected length Le, zero for all.
 */
class MIFAREPrimeAPDU extends CommandAPDU {
    private final byte[] head;
    private final byte le;
    private byte[] commandHeader = new byte[0];
    private byte[] commandData = new byte[0];

    MIFAREPrimeAPDU(byte cla, byte ins, byte p1, byte p2) {
        this(cla, ins, p1, p2, (byte) 0);
    }

    MIFAREPrimeAPDU(byte cla, byte ins, byte p1, byte p2, byte le) {
        head = new byte[] { cla, ins, p1, p2 };
        this.le = le;
    }

    void setCommandHeader(byte[] commandHeader) {
        this.commandHeader = commandHeader;
    }

    void setCommandData(byte[] commandData) {
        this.commandData = commandData;
    }

    @Override
    byte[] getBytes() {
        byte[] body = CustomModules.getUtility().append(commandHeader, commandData);
        return CustomModules.getUtility().append(head, body.length > 0 ? new byte[] { (byte) body.length } : null,
                body, new byte[] { le });
    }
}
