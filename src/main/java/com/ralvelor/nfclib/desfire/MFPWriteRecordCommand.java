/*
 * Builds the write-record command for one file and interprets its reply. generateAPDU packs a
 * 7-byte header (file number, 3-byte offset, 3-byte data length) behind the fixed command bytes
 * and attaches the data unchanged. handleResponse checks the ISO 7816 status and marks the command
 * finished, and returnResponse hands back null, so a caller gets no payload from this command.
 * Whether authentication is needed and which communication mode applies both follow from the two
 * access-right bytes given at construction, where 0x0e is the value that selects the Plain,
 * unauthenticated path.
 */
package com.ralvelor.nfclib.desfire;

import com.charshuffle.runtime.ShuffleDecoderState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPWriteRecordCommand extends AbstractMIFAREPrimeCommand {
    // counter and index only drive the control-flow checks; they carry no command state
    private static int counter = 1;
    private final int fileNumber;
    private final int offset;
    /**
     * Set once in the static block from decodeString, so it depends on encodedChars being filled
     * first.
     */
    private static final String TAG;
    private final byte[] dataToWrite;
    private final MFPCard.CommunicationMode communicationMode;
    private final byte readWriteAccess;
    private final byte writeAccess;
    private static int index;
    private final ILogger mLogger;
    private static char[] encodedChars;

    static {
        // Must run before any decodeString call, because decodeString copies its characters out of
        // encodedChars.
        initEncodedChars();
        TAG = decodeString(false, new int[]{},
                "").intern();
        int next = counter + 119;
        index = next % 128;
        if ((next % 2 == 0 ? 1 : 0) == 0) {
            try {
                ((MFPWriteRecordCommand) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * The last argument is stored as readWriteAccess; both access bytes are kept as given and only
     * read by the authentication and communication-mode checks.
     */
    MFPWriteRecordCommand(int num, int offset, byte[] writecommand, MFPCard.CommunicationMode mode, byte writeAccess,
                          byte readAccess) {
        this.fileNumber = num;
        this.offset = offset;
        this.dataToWrite = writecommand;
        this.communicationMode = mode;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readAccess;
        // The logger comes from the shared DESFireLightContext singleton at construction time, so
        // that context must be set up before any command is created.
        this.mLogger = DESFireLightContext.getInstance().getLogger();
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
        // Class byte 0x90 with command byte 0x8B; P1 and P2 are always zero here, and file, offset
        // and length travel in the header instead.
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x8B,(byte)0x00,(byte)0x00);
        // The cast keeps only the low 8 bits of fileNumber, so a file number above 255 wraps.
        byte[] fileNo = {(byte) fileNumber};
        // Offset and length each get a 3-byte field, so values above 0xFFFFFF cannot be expressed;
        // for example offset 0 and 16 data bytes give a header of 1 + 3 + 3 = 7 bytes.
        byte[] fileOffset = CustomModules.getUtility().intToBytes(offset, 3);
        // dataToWrite must not be null, since its length is read here before the APDU is returned.
        byte[] recordSize = CustomModules.getUtility().intToBytes(dataToWrite.length, 3);

        // Header order is file number, then offset, then record size.
        apdu.setCommandHeader(CustomModules.getUtility().append(new byte[][]{fileNo, fileOffset, recordSize}));
        apdu.setCommandData(dataToWrite);
        int next = index + 101;
        counter = next % 128;
        int parity = next % 2;
        return apdu;
    }

    @Override
    public void handleResponse(ResponseAPDU responseApdu) {
        int next = index + 21;
        counter = next % 128;
        if ((next % 2 == 0 ? 39 : 86) != 39) {
            Error.checkForISO7816Error(responseApdu.getResponseCode());
        } else {
            Error.checkForISO7816Error(responseApdu.getResponseCode());
        }
        // Marked finished only after the status word has been checked, so a caller that sees
        // execution over can rely on the check having run.
        setExecutionOver(true);
        int after = counter + 61;
        index = after % 128;
        int afterParity = after % 2;
    }

    @Override
    public boolean isAuthenticationRequired() {
        // 0x0e grants free access, so no authentication is needed
        if ((writeAccess != (byte) 0x0e ? 0 : 1) == 0) {
            int next = counter + 59;
            index = next % 128;
            int parity = next % 2;
            if (readWriteAccess != (byte) 0x0e) {
                int after = index + 123;
                counter = after % 128;
                int afterParity = after % 2;
                return true;
            }
        }
        int next = counter + 7;
        index = next % 128;
        if ((next % 2 != 0 ? 37 : 30) != 37) {
            return false;
        }
        try {
            ((MFPWriteRecordCommand) null).superHashCode();
            return false;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
        int next = index + 35;
        counter = next % 128;
        // The configured mode is returned only when readWriteAccess is not 0x0e and the
        // write-access test passes; every other combination sends the command Plain.
        if (((next % 2 == 0 ? 1 : 0) != 1 ? writeAccess != (byte) 0x0e : (writeAccess == 25 ? 1 : 0) != 1)
                && readWriteAccess != (byte) 0x0e) {
            MFPCard.CommunicationMode mode = this.communicationMode;
            int after = counter + 113;
            index = after % 128;
            if (after % 2 != 0) {
                try {
                    ((MFPWriteRecordCommand) null).superHashCode();
                    return mode;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return mode;
        }
        MFPCard.CommunicationMode plain = MFPCard.CommunicationMode.Plain;
        int after = index + 97;
        counter = after % 128;
        int afterParity = after % 2;
        return plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authStatus) {
        int next = counter + 77;
        index = next % 128;
        // Mirrors the command-side rule for the reply: the configured mode is used only when
        // readWriteAccess is not 0x0e, otherwise the response is treated as Plain.
        if ((next % 2 != 0 ? 97 : 42) != 42 ? (writeAccess != 98 ? 1 : 0) == 1 : writeAccess != (byte) 0x0e) {
            int after = counter + 107;
            index = after % 128;
            int afterParity = after % 2;
            if ((readWriteAccess == (byte) 0x0e ? 17 : 41) == 41) {
                return this.communicationMode;
            }
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        int next = index + 61;
        counter = next % 128;
        if ((next % 2 == 0 ? 0 : 1) != 1) {
            try {
                ((MFPWriteRecordCommand) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int after = index + 31;
        counter = after % 128;
        int afterParity = after % 2;
        return null;
    }

    /**
     * Writes the message at DEBUG level under a tag produced by decodeString.
     */
    private void logDebug(String string) {
        int next = counter + 77;
        index = next % 128;

        if ((next % 2 != 0 ? 5 : 83) != 83) {
            mLogger.log(ILogger.LogLevel.DEBUG, decodeString(true, new int[]{},
                    "").intern(), string);
        } else {
            mLogger.log(ILogger.LogLevel.DEBUG, decodeString(false, new int[]{},
                    "").intern(), string);
        }
        int after = index + 37;
        counter = after % 128;
        if ((after % 2 == 0 ? 72 : 3) != 72) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Decodes a string from the shared character table; params holds start, length, shift and rotation.
     */
    private static String decodeString(boolean reverse, int[] params, String mask) {
        try {
            // The mask string becomes one byte per character; a byte equal to 1 adds one to the
            // doubled value in the unmasking loop below.
            byte[] maskBytes = mask != null ? mask.getBytes("") : null;
            String result;
            // The loop counter lives in the shared ShuffleDecoderState.index field, so the lock
            // stops two concurrent decodes from advancing each other's counter.
            synchronized (ShuffleDecoderState.lock) {
                int start = params[0];
                int length = params[1];
                int shift = params[2];
                int rotation = params[3];
                char[] table = encodedChars;
                char[] chars = new char[length];
                // params[0] and params[1] pick a slice of the shared table; start plus length must
                // stay within encodedChars or arraycopy throws.
                System.arraycopy(table, start, chars, 0, length);
                if (maskBytes != null) {
                    char[] unmasked = new char[length];
                    ShuffleDecoderState.index = 0;
                    char previous = '\0';
                    while (ShuffleDecoderState.index < length) {
                        if (maskBytes[ShuffleDecoderState.index] == 1) {
                            // Each output character is twice the stored one, plus the mask bit,
                            // minus the previous output; for example stored [3, 4] with mask bits
                            // [1, 0] gives 3*2+1-0 = 7, then 4*2-7 = 1.
                            unmasked[ShuffleDecoderState.index] =
                                    (char) ((chars[ShuffleDecoderState.index] << 1) + 1 - previous);
                        } else {
                            unmasked[ShuffleDecoderState.index] =
                                    (char) ((chars[ShuffleDecoderState.index] << 1) - previous);
                        }
                        previous = unmasked[ShuffleDecoderState.index];
                        ShuffleDecoderState.index++;
                    }
                    chars = unmasked;
                }
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    // Moves the first rotation characters to the end; for example "abcde" with
                    // rotation 2 becomes "cdeab".
                    int split = length - rotation;
                    System.arraycopy(copy, 0, chars, split, rotation);
                    System.arraycopy(copy, rotation, chars, 0, split);
                }
                if (reverse) {
                    char[] reversed = new char[length];
                    ShuffleDecoderState.index = 0;
                    while (ShuffleDecoderState.index < length) {
                        reversed[ShuffleDecoderState.index] = chars[length - ShuffleDecoderState.index - 1];
                        ShuffleDecoderState.index++;
                    }
                    chars = reversed;
                }
                if (shift > 0) {
                    ShuffleDecoderState.index = 0;
                    while (ShuffleDecoderState.index < length) {
                        // Subtracts params[2], the same value as shift, from every character; a
                        // shift of 3 turns 100 into 97.
                        chars[ShuffleDecoderState.index] = (char) (chars[ShuffleDecoderState.index] - params[2]);
                        ShuffleDecoderState.index++;
                    }
                }
                result = new String(chars);
            }
            return result;
        } catch (Throwable thrown) {
            // Any failure, checked or not, is passed on unchanged through rethrow rather than
            // wrapped.
            throw rethrow(thrown);
        }
    }

    static void initEncodedChars() {
        encodedChars = new char[]{};
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
