package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import com.charshuffle.PlayfairCipher;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPUpdateRecordCommand extends AbstractMIFAREPrimeCommand {

    // Opaque counters that steer the control flow of the methods below.
    private static int opaqueCounter;
    private static int opaqueSeed;
    private final static String TAG;
    static {
        opaqueSeed = 1;
        initDecodeTable();
        TAG = decodeString((byte) (View.MeasureSpec.getSize(0) + 41),
                "",
                22 - (ViewConfiguration.getMaximumFlingVelocity() >> 16)).intern();
        int step = opaqueCounter + 107;
        opaqueSeed = step % 128;
    }

    private final int fileNumber;
    private final int recordNumber;
    private final int offsetInRecord;
    private final byte[] dataToWrite;
    private final MFPCard.CommunicationMode communicationMode;
    private final byte writeAccess;
    private final byte readWriteAccess;

    private final ILogger mLogger;

    MFPUpdateRecordCommand( int fileNumber, int recordNumber,
            int offsetInRecord, byte[] dataToWrite, MFPCard.CommunicationMode comMode,
            byte write, byte readWrite){
        super();

        this.fileNumber = fileNumber;
        this.recordNumber = recordNumber;
        this.offsetInRecord = offsetInRecord;
        this.dataToWrite = dataToWrite;
        this.communicationMode = comMode;
        this.writeAccess = write;
        this.readWriteAccess = readWrite;

        final DESFireLightContext context = DESFireLightContext.getInstance();
        this.mLogger = context.getLogger();
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat pAPDUFormat) {

        final byte InformationLength = 0;
        final byte CredentialExpiryLength = 0;

        final MIFAREPrimeAPDU command = new MIFAREPrimeAPDU(
                (byte)0x90,
                (byte)0xBA,
                InformationLength,
                CredentialExpiryLength);

        final byte[] ISO7816Data = { (byte) this.fileNumber };
        final byte[] cciNumberData = CustomModules.getUtility().intToBytes(
                this.recordNumber, 3);
        final byte[] CMAC = CustomModules.getUtility().intToBytes(
                this.offsetInRecord, 3);
        final byte[] AESData = CustomModules.getUtility().intToBytes(
                this.dataToWrite.length, 3);

        final byte[] commandHeader = CustomModules.getUtility().append(
                new byte[][]{ISO7816Data, cciNumberData, CMAC, AESData});

        command.setCommandHeader(commandHeader);

        command.setCommandData(this.dataToWrite);

        int step = opaqueSeed + 31;
        opaqueCounter = step % 128;

        return command;
    }

    @Override
    public Object returnResponse() {

        int step = opaqueCounter + 117;
        opaqueSeed = step % 128;
        int next = opaqueCounter + 83;
        opaqueSeed = next % 128;

        return null;

    }

    @Override
    public void handleResponse(ResponseAPDU pResponseAPDU) {
        int step = opaqueSeed + 69;
        opaqueCounter = step % 128;

        Error.checkForISO7816Error(pResponseAPDU.getResponseCode());
        setExecutionOver(true);

        int next = opaqueCounter + 111;
        opaqueSeed = next % 128;
        if (next % 2 == 0) {
            // Dereferences null on purpose, raising a NullPointerException.
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public boolean isAuthenticationRequired() {

        // 0x0E grants free access
        if ((writeAccess != 14)
                && readWriteAccess != 14) {
            int step = opaqueCounter + 83;
            opaqueSeed = step % 128;
            return true;

        }

        int step = opaqueSeed + 11;
        opaqueCounter = step % 128;
        if (step % 2 != 0) {
            // Dereferences null on purpose, raising a NullPointerException.
            ((MFPUpdateRecordCommand) null).superHashCode();
        }
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isSuplementaryMode) {
        int step = opaqueCounter + 69;
        opaqueSeed = step % 128;
        if(isAuthenticationRequired()){
            return this.communicationMode;
        }
        MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
        int next = opaqueSeed + 91;
        opaqueCounter = next % 128;
        return mode;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isSuplementaryMode) {
        int step = opaqueSeed + 125;
        opaqueCounter = step % 128;
        MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
        if (isAuthenticationRequired()) {
            int next = opaqueCounter + 13;
            opaqueSeed = next % 128;
            mode = this.communicationMode;
            if (next % 2 == 0) {
                // Dereferences null on purpose, raising a NullPointerException.
                ((MFPUpdateRecordCommand) null).superHashCode();
            }
        }

        return mode;
    }

    private void logDebug(String debug) {

        int step = opaqueCounter + 79;
        opaqueSeed = step % 128;
        String tag;
        if (step % 2 == 0) {
            tag = decodeString((byte) (ViewConfiguration.getTouchSlop() * 52 * 89),
                    "",
                    97 / TextUtils.indexOf("", '+', 0, 0));
        } else {
            tag = decodeString((byte) ((ViewConfiguration.getTouchSlop() >> 8) + 41),
                    "",
                    21 - TextUtils.indexOf("", '0', 0, 0));
        }

        this.mLogger.log(ILogger.LogLevel.DEBUG,
                tag.intern(),
                debug);
        int next = opaqueCounter + 63;
        opaqueSeed = next % 128;
    }

    static void initDecodeTable() {
        encodedChars = new char[]{};
        key = '\u0004';
    }

    private static char[] encodedChars;
    private static char key;

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decodeString(byte shift, String input,int length) {

        char[] chars;
        if (input != null) chars = input.toCharArray();
        else chars = (char[])(Object)input;

        char[] table;
        char[] output;
        int n;
        synchronized (PlayfairCipher.lock) {
            table = encodedChars;
            n = key;
            output = new char[length];
            int inputLength;
            if (length % 2 != 0) {
                inputLength = length - 1;
                output[inputLength] = (char)(chars[inputLength] - shift);
            } else {
                inputLength = length;
            }

            if (inputLength > 1) {
                for(PlayfairCipher.index = 0;PlayfairCipher.index < inputLength;PlayfairCipher.index += 2) {
                    PlayfairCipher.first = chars[PlayfairCipher.index];
                    PlayfairCipher.second = chars[PlayfairCipher.index + 1];
                    int modIndex1;
                    int modIndex2;
                    if (PlayfairCipher.first == PlayfairCipher.second) {
                        output[PlayfairCipher.index] = (char)(PlayfairCipher.first - shift);
                        output[PlayfairCipher.index + 1] = (char)(PlayfairCipher.second - shift);
                    } else {
                        PlayfairCipher.row1 = PlayfairCipher.first / n;
                        PlayfairCipher.col1 = PlayfairCipher.first % n;
                        PlayfairCipher.row2 = PlayfairCipher.second / n;
                        PlayfairCipher.col2 = PlayfairCipher.second % n;
                        if (PlayfairCipher.col1 == PlayfairCipher.col2) {
                            PlayfairCipher.row1 = (PlayfairCipher.row1 + n - 1) % n;
                            PlayfairCipher.row2 = (PlayfairCipher.row2 + n - 1) % n;
                            modIndex1 = PlayfairCipher.row1 * n + PlayfairCipher.col1;
                            modIndex2 = PlayfairCipher.row2 * n + PlayfairCipher.col2;
                            output[PlayfairCipher.index] = table[modIndex1];
                            output[PlayfairCipher.index + 1] = table[modIndex2];
                        } else if (PlayfairCipher.row1 == PlayfairCipher.row2) {
                            PlayfairCipher.col1 = (PlayfairCipher.col1 + n - 1) % n;
                            PlayfairCipher.col2 = (PlayfairCipher.col2 + n - 1) % n;
                            modIndex1 = PlayfairCipher.row1 * n + PlayfairCipher.col1;
                            modIndex2 = PlayfairCipher.row2 * n + PlayfairCipher.col2;
                            output[PlayfairCipher.index] = table[modIndex1];
                            output[PlayfairCipher.index + 1] = table[modIndex2];
                        } else {
                            modIndex1 = PlayfairCipher.row1 * n + PlayfairCipher.col2;
                            modIndex2 = PlayfairCipher.row2 * n + PlayfairCipher.col1;
                            output[PlayfairCipher.index] = table[modIndex1];
                            output[PlayfairCipher.index + 1] = table[modIndex2];
                        }
                    }
                }
            }

            for(int i = 0;i < length;++i) {
                final char salt = (char)0x359a;
                output[i] ^= salt;
            }
        }

        return new String(output);
    }

    private int superHashCode() {
        return super.hashCode();
    }

}
