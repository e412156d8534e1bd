/*
 * Builds ICODE command payloads and sends each one through transmit as a command byte, a mode byte
 * and a data array. The non-deprecated methods first validate a caller-supplied mode with
 * ApduValidator, rejecting it unless bit 5 or bit 1 is set; the two envelope senders also require
 * bit 4 or bit 5 and put a one-byte code in front of the payload. The deprecated variants pass a
 * fixed mode byte instead. The static counter and savedCounter, kept in 0..127, are advanced on
 * each call, and their parity picks which branch runs.
 */
package com.ralvelor.nfclib.icode;

import android.view.View;
import android.view.ViewConfiguration;

import com.charshuffle.StringTable;
import com.ralvelor.nfclib.CustomModules;

/**
 * Abstract, and supplies the getRandomNumber and passwordProtectEas overloads of IICodeCommon.
 */
abstract class BaseCardCommands extends ICode implements IICodeCommon {
    /**
     * Multiplied by each character index inside decodeChars; set by initStatics.
     */
    private static long xorKey;
    private static int counter = 1;
    /**
     * Source table read by decodeChars at index + offset.
     */
    private static char[] encodedChars;
    private static int savedCounter;

    static {
        // Runs first in class initialization, so encodedChars and xorKey are set before anything
        // can read them.
        initStatics();
        ViewConfiguration.getPressedStateDuration();
        android.os.Process.getElapsedCpuTime();
        View.MeasureSpec.getMode(0);
        int i = counter + 123;
        savedCounter = i % 128;
    }

    /**
     * Passes module to the superclass constructor and also stores it in customModules.
     */
    BaseCardCommands(CustomModules module) {
        super(module);
        customModules = module;
    }

    @Deprecated
    final void sendPrefixed(byte prefix, byte[] data) {
        int i = savedCounter + 67;
        counter = i % 128;
        byte[] tmp;
        if (i % 2 != 0) {
            // Leaves room for the prefix byte plus every data byte.
            tmp = new byte[data.length + 1];
            tmp[0] = prefix;
            System.arraycopy(data, 0, tmp, 1, data.length);
            transmit((byte) -77, (byte) 32, tmp);
        } else {
            tmp = new byte[data.length - 0];
            tmp[0] = prefix;
            System.arraycopy(data, 0, tmp, 1, data.length);
            transmit((byte) 99, (byte) 77, tmp);
        }
    }

    /**
     * Both checks must pass before anything is sent: mode 0x20 passes both, while mode 0x02 fails
     * the first with UsageException.
     */
    final void sendChecked(byte messageCode, byte[] payload, byte mode) {
        int i = savedCounter + 53;
        counter = i % 128;
        ApduValidator.requireBit4OrBit5(mode);
        ApduValidator.requireBit5OrBit1(mode);
        // The envelope is messageCode followed by the payload, so payload {1, 2} becomes
        // {messageCode, 1, 2} and is sent with command byte -77.
        byte[] envelope = new byte[payload.length + 1];
        envelope[0] = messageCode;
        System.arraycopy(payload, 0, envelope, 1, payload.length);
        transmit((byte) -77, mode, envelope);
        int i2 = savedCounter + 63;
        counter = i2 % 128;
        if (i2 % 2 == 0) {
            int trap = 99 / 0;
        }
    }

    @Deprecated
    final void sendIndexed(byte index, byte[] data) {
        byte[] tmp;
        int i = counter + 1;
        savedCounter = i % 128;
        if (i % 2 == 0) {
            // Leaves room for the index byte ahead of the data.
            tmp = new byte[data.length + 1];
            tmp[0] = index;
            System.arraycopy(data, 0, tmp, 1, data.length);
            transmit((byte) -76, (byte) 32, tmp);
        } else {
            tmp = new byte[data.length * 0];
            tmp[1] = index;
            System.arraycopy(data, 1, tmp, 0, data.length);
            transmit((byte) 24, (byte) 38, tmp);
        }
        int i2 = savedCounter + 89;
        counter = i2 % 128;
        if (i2 % 2 == 0) {
            ((BaseCardCommands) null).superHashCode();
        }
    }

    /**
     * Same validation and envelope as sendChecked, but sent with command byte -76.
     */
    final void sendCheckedAlt(byte selector, byte[] payload, byte mode) {
        int i = savedCounter + 73;
        counter = i % 128;
        ApduValidator.requireBit4OrBit5(mode);
        ApduValidator.requireBit5OrBit1(mode);
        byte[] envelope = new byte[payload.length + 1];
        envelope[0] = selector;
        System.arraycopy(payload, 0, envelope, 1, payload.length);
        transmit((byte) -76, mode, envelope);
        int i2 = counter + 29;
        savedCounter = i2 % 128;
    }

    @Deprecated
    final void sendSingle(byte code) {
        int i = counter + 77;
        savedCounter = i % 128;
        if (i % 2 != 0) {
            byte[] data = new byte[0];
            data[0] = code;
            transmit((byte) 59, (byte) 50, data);
        } else {
            // Wraps code in a one-element array sent with mode 32.
            transmit((byte) -75, (byte) 32, new byte[]{code});
        }
        int i2 = counter + 43;
        savedCounter = i2 % 128;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Both branches validate mode with requireBit5OrBit1 before code is sent as single-byte data.
     */
    final void sendPair(byte code, byte mode) {
        int i = savedCounter + 73;
        counter = i % 128;
        if (i % 2 != 0) {
            ApduValidator.requireBit5OrBit1(mode);
            transmit((byte) -75, mode, new byte[]{code});
        } else {
            ApduValidator.requireBit5OrBit1(mode);
            byte[] data = new byte[0];
            data[0] = code;
            transmit((byte) 114, mode, data);
        }
        int i2 = savedCounter + 1;
        counter = i2 % 128;
    }

    @Override
    @Deprecated
    public byte[] getRandomNumber() {
        // Sends an empty data array and returns the result of transmit unchanged.
        byte[] result;
        int i = counter + 115;
        savedCounter = i % 128;
        if (i % 2 == 0) {
            result = transmit((byte) -78, (byte) 32, new byte[0]);
        } else {
            result = transmit((byte) 3, (byte) 56, new byte[0]);
        }
        int i2 = counter + 7;
        savedCounter = i2 % 128;
        return result;
    }

    /**
     * Throws UsageException before any transmission unless mode has bit 5 or bit 1 set; the
     * response is returned unchanged.
     */
    @Override
    public byte[] getRandomNumber(byte mode) {
        byte[] result;
        int i = savedCounter + 45;
        counter = i % 128;
        if (i % 2 != 0) {
            ApduValidator.requireBit5OrBit1(mode);
            result = transmit((byte) -78, mode, new byte[0]);
        } else {
            ApduValidator.requireBit5OrBit1(mode);
            result = transmit((byte) 33, mode, new byte[0]);
        }
        int i2 = counter + 111;
        savedCounter = i2 % 128;
        return result;
    }

    @Override
    @Deprecated
    public byte[] passwordProtectEas() {
        int i = savedCounter + 59;
        counter = i % 128;
        byte[] data = transmit((byte) -90, (byte) 32, new byte[0]);
        int i2 = counter + 71;
        savedCounter = i2 % 128;
        if (i2 % 2 == 0) {
            return data;
        }
        ((BaseCardCommands) null).superHashCode();
        return data;
    }

    /**
     * Like the no-argument form, but mode is validated first and sent in place of 32.
     */
    @Override
    public byte[] passwordProtectEas(byte mode) {
        byte[] result;
        int i = savedCounter + 99;
        counter = i % 128;
        if (i % 2 == 0) {
            ApduValidator.requireBit5OrBit1(mode);
            result = transmit((byte) 83, mode, new byte[0]);
        } else {
            ApduValidator.requireBit5OrBit1(mode);
            result = transmit((byte) -90, mode, new byte[0]);
        }
        int i2 = savedCounter + 7;
        counter = i2 % 128;
        if (i2 % 2 != 0) {
            return result;
        }
        int length = ((Object[]) null).length;
        return result;
    }

    // XOR-decodes a slice of the encoded character table.
    private static String decodeChars(int param, int offset, char marker) {
        // StringTable.lock guards the shared StringTable.index cursor used by the loop.
        synchronized (StringTable.lock) {
            char[] output = new char[param];
            StringTable.index = 0;
            while (StringTable.index < param) {
                // Character k is encodedChars[k + offset] XOR (k * xorKey) XOR marker, narrowed to
                // char, so for k = 0 only the table entry XOR marker remains.
                output[StringTable.index] = (char) (encodedChars[StringTable.index + offset]
                        ^ StringTable.index * xorKey ^ marker);
                StringTable.index++;
            }
            return new String(output);
        }
    }

    /**
     * Resets both inputs of decodeChars; the static initializer calls it.
     */
    static void initStatics() {
        encodedChars = new char[]{};
        xorKey = -6973913867194480687L;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
