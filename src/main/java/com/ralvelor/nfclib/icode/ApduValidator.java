/*
 * Checks flag bits of a one-byte mode or response value and throws UsageException when a required
 * combination is missing. filterPayload also passes a data array through, but only when the flags
 * allow it and its length fits. The bit checks advance two shared static counters, stateIndex and
 * counter, each kept in 0..127 by % 128. Several branches are chosen by the parity of those
 * counters, so some results depend on which calls came before. Error texts come from decodeString,
 * which maps an encoded input through the static key table while holding DecodeState.lock.
 */
package com.ralvelor.nfclib.icode;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.charshuffle.DecodeState;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Holds only static state and helpers, so callers in this package use its non-private methods
 * without creating an instance.
 */
final class ApduValidator {
    /**
     * Rolling value in 0..127 that is updated together with counter, and whose parity picks
     * branches in checks such as isFlagCombo and isBit4Set.
     */
    private static int stateIndex;
    /**
     * While true, decodeString takes the byte path and never reads its chars or ints arguments.
     */
    private static boolean useBytes = true;
    private static int counter = 1;
    /**
     * Lookup table indexed by decodeString; each input element plus or minus the offset must fall
     * inside it.
     */
    private static char[] keyChars = {};
    private static boolean useChars = true;
    /**
     * Subtracted from every table entry that decodeString reads.
     */
    private static int shift = 174;

    /**
     * Returns otherData itself, not a copy, when isFlagCombo accepts resp and checkLength passes,
     * and an empty array when isFlagCombo rejects resp; a bad length throws instead of returning.
     */
    static byte[] filterPayload(byte resp, byte[] otherData) {
        int i = counter + 25;
        stateIndex = i % 128;
        if (isFlagCombo(resp)) {
            checkLength(otherData);
            int i2 = stateIndex + 3;
            counter = i2 % 128;
            return otherData;
        }
        return new byte[0];
    }

    private static void checkLength(byte[] otherData) {
        int i = counter + 33;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            int trap = 6 / 0;
        }
        // A null array goes straight to the throw; a non-null one passes only with length 8 when
        // i2 is even, or 7 when it is odd, so counter 3 gives i2 20 and needs 8 bytes.
        if (otherData != null) {
            int i2 = counter + 17;
            stateIndex = i2 % 128;
            if (i2 % 2 == 0 ? otherData.length == 8 : otherData.length == 7) {
                return;
            }
        }
        throw new UsageException(decodeString(127 - (ViewConfiguration.getJumpTapTimeout() >> 16), null, null, "").intern());
    }

    /**
     * Rejects resp when bit 2 (mask 4) is set, and otherwise requires bit 5 (mask 0x20) before
     * deciding by counter parity.
     */
    private static boolean isFlagCombo(byte resp) {
        int i = counter + 9;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            boolean isBit2 = isBit2Set(resp);
            ((ApduValidator) null).superHashCode();
            if (isBit2) {
                return false;
            }
        } else if (isBit2Set(resp)) {
            return false;
        }
        if ((resp & 0x20) == 32) {
            int i2 = stateIndex + 91;
            counter = i2 % 128;
            // The answer here depends on counter parity, not on resp: stateIndex 0 gives i2 91 and
            // true, while stateIndex 1 gives 92 and false, even though bit 5 is set in both cases.
            boolean result = i2 % 2 != 0;
            int i3 = counter + 57;
            stateIndex = i3 % 128;
            if (i3 % 2 != 0) {
                ((ApduValidator) null).superHashCode();
            }
            return result;
        }
        return false;
    }

    /**
     * Tests mask 4 only; the counter updates on both paths do not change the result.
     */
    private static boolean isBit2Set(byte resp) {
        int i = stateIndex + 85;
        counter = i % 128;
        if ((resp & 4) != 4) {
            int i2 = counter + 35;
            stateIndex = i2 % 128;
            return false;
        }
        int i2 = stateIndex + 95;
        counter = i2 % 128;
        return true;
    }

    /**
     * Tests mask 0x20, so resp 0x22 returns true and 0x02 returns false.
     */
    static boolean isBit5Set(byte resp) {
        int i = stateIndex + 65;
        counter = i % 128;
        if ((resp & 0x20) == 32) {
            return true;
        }
        int i2 = counter + 73;
        stateIndex = i2 % 128;
        return false;
    }

    /**
     * Reports true only when mask 0x10 is set and stateIndex + 1 is odd, meaning stateIndex is
     * even; with bit 4 clear the counters are left unchanged.
     */
    static boolean isBit4Set(byte resp) {
        boolean set = false;
        if ((resp & 0x10) == 16) {
            int i = stateIndex + 1;
            counter = i % 128;
            if (i % 2 != 0) {
                set = true;
            }
            int i2 = stateIndex + 71;
            counter = i2 % 128;
        }
        return set;
    }

    /**
     * Tests mask 0x40, updating counter on both paths.
     */
    static boolean isBit6Set(byte resp) {
        int i = stateIndex + 27;
        counter = i % 128;
        if ((resp & 0x40) == 64) {
            int i2 = stateIndex + 65;
            counter = i2 % 128;
            return true;
        }
        int i2 = stateIndex + 77;
        counter = i2 % 128;
        if (i2 % 2 == 0) {
            ((ApduValidator) null).superHashCode();
        }
        return false;
    }

    /**
     * Tests mask 2, and updates stateIndex only when the bit is set.
     */
    private static boolean isBit1Set(byte resp) {
        int i = stateIndex + 33;
        counter = i % 128;
        if ((resp & 2) == 2) {
            int i2 = counter + 77;
            stateIndex = i2 % 128;
            int i3 = counter + 73;
            stateIndex = i3 % 128;
            if (i3 % 2 != 0) {
                ((ApduValidator) null).superHashCode();
            }
            return true;
        }
        return false;
    }

    /**
     * Passes when either mask 0x20 or mask 2 is set; isBit1Set runs only when bit 5 is clear, so
     * resp 0x02 passes through it and resp 0x00 throws.
     */
    static void requireBit5OrBit1(byte resp) {
        int i = stateIndex + 77;
        counter = i % 128;
        if (!isBit5Set(resp) && !isBit1Set(resp)) {
            throw new UsageException(decodeString((KeyEvent.getMaxKeyCode() >> 16) + 127, null, null, "").intern());
        }
        int i2 = stateIndex + 43;
        counter = i2 % 128;
    }

    /**
     * isBit2Set runs before the branch, so the i2 computed below already uses the counter value it
     * left.
     */
    static void requireBit2Set(byte resp) {
        int i = stateIndex + 51;
        counter = i % 128;
        boolean even = i % 2 == 0;
        boolean isBit2 = isBit2Set(resp);
        if (even) {
            ((ApduValidator) null).superHashCode();
        }
        if (isBit2) {
            int i2 = counter + 41;
            stateIndex = i2 % 128;
            if (i2 % 2 != 0) {
                ((ApduValidator) null).superHashCode();
            }
            return;
        }
        throw new UsageException(decodeString((ViewConfiguration.getDoubleTapTimeout() >> 16) + 127, null, null, "").intern());
    }

    /**
     * Throws UsageException unless mask 0x20 is set.
     */
    static void requireBit5Set(byte resp) {
        int i = counter + 57;
        stateIndex = i % 128;
        if (!isBit5Set(resp)) {
            throw new UsageException(decodeString(126 - TextUtils.indexOf("", '0'), null, null, "").intern());
        }
        int i2 = stateIndex + 125;
        counter = i2 % 128;
        if (i2 % 2 == 0) {
            int trap = 97 / 0;
        }
    }

    /**
     * Throws only when isBit4Set reports true, which needs both mask 0x10 and an even stateIndex,
     * so a set bit 4 passes when stateIndex is odd.
     */
    static void requireBit4Clear(byte resp) {
        int i = counter + 43;
        stateIndex = i % 128;
        boolean odd = i % 2 != 0;
        boolean isBit4 = isBit4Set(resp);
        if (odd) {
            ((ApduValidator) null).superHashCode();
        }
        if (!isBit4) {
            int i2 = stateIndex + 29;
            counter = i2 % 128;
            return;
        }
        throw new UsageException(decodeString(TextUtils.indexOf("", "", 0, 0) + 127, null, null, "").intern());
    }

    /**
     * Fails only when neither check returns true; isBit5Set is skipped once isBit4Set has
     * succeeded.
     */
    static void requireBit4OrBit5(byte resp) {
        int i = stateIndex + 27;
        counter = i % 128;
        if (!isBit4Set(resp) && !isBit5Set(resp)) {
            throw new UsageException(decodeString(TextUtils.getTrimmedLength("") + 127, null, null, "").intern());
        }
        int i2 = stateIndex + 93;
        counter = i2 % 128;
    }

    // Maps each input element, read back to front, through the key table.
    private static String decodeString(int offset, String chars, int[] ints, String str) {
        try {
            byte[] bytes = str != null ? str.getBytes("") : null;
            char[] chars2 = chars != null ? chars.toCharArray() : null;
            // The lock serializes use of the shared DecodeState.length and index fields, which the
            // loops below use as their cursor.
            synchronized (DecodeState.lock) {
                char[] buffer = keyChars;
                int baseShift = shift;
                if (useBytes) {
                    char[] output = new char[DecodeState.length = bytes.length];
                    DecodeState.index = 0;
                    while (DecodeState.index < DecodeState.length) {
                        // Output position k takes input element length-1-k, so for a three-element
                        // input output[0] reads the last element; this byte path adds offset,
                        // while the two paths below subtract it.
                        output[DecodeState.index] = (char) (buffer[bytes[DecodeState.length - 1
                                - DecodeState.index] + offset] - baseShift);
                        DecodeState.index++;
                    }
                    return new String(output);
                }
                if (useChars) {
                    char[] output = new char[DecodeState.length = chars2.length];
                    DecodeState.index = 0;
                    while (DecodeState.index < DecodeState.length) {
                        output[DecodeState.index] = (char) (buffer[chars2[DecodeState.length - 1
                                - DecodeState.index] - offset] - baseShift);
                        DecodeState.index++;
                    }
                    return new String(output);
                }
                char[] output = new char[DecodeState.length = ints.length];
                DecodeState.index = 0;
                while (DecodeState.index < DecodeState.length) {
                    output[DecodeState.index] = (char) (buffer[ints[DecodeState.length - 1
                            - DecodeState.index] - offset] - baseShift);
                    DecodeState.index++;
                }
                return new String(output);
            }
        } catch (Throwable localThrowable) {
            // Any failure, checked or unchecked, leaves as the same throwable through sneakyThrow.
            throw sneakyThrow(localThrowable);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is rethrown as it is and the declared
        // RuntimeException return value is never produced.
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
