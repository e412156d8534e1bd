/*
 * Serializes a class byte, an instruction byte and optional data into one array, with the data
 * following the two header bytes.
 */
package com.ralvelor.nfclib.icode;

final class CommandFrame {
    private final byte cla;
    private final byte ins;
    private final byte[] data;

    CommandFrame(byte cla, byte ins, byte[] data) {
        this.cla = cla;
        this.ins = ins;
        this.data = data;
    }

    final byte[] toBytes() {
        // Null and empty data both give the 2-byte frame {cla, ins}, while data {7} gives {cla,
        // ins, 7}.
        int payloadLength = (data != null && data.length != 0) ? data.length : 0;
        byte[] result = new byte[payloadLength + 2];
        result[0] = cla;
        result[1] = ins;
        if (data != null && data.length != 0) {
            System.arraycopy(data, 0, result, 2, data.length);
        }
        return result;
    }
}
