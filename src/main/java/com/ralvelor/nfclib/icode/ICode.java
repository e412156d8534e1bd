package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

/**
 * An ICODE (ISO 15693) tag: a command is the flags byte, the command code and its data.
 */
abstract class ICode {
    CustomModules customModules;

    ICode(CustomModules customModules) {
        this.customModules = customModules;
    }

    byte[] transmit(byte command, byte flags, byte[] data) {
        byte[] frame = new byte[data.length + 2];
        frame[0] = flags;
        frame[1] = command;
        System.arraycopy(data, 0, frame, 2, data.length);
        return customModules.getTransceive().apduExchange(frame);
    }
}
