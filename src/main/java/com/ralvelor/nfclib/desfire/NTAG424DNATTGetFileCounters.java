/*
 * Builds the card command that reads a file's SDM counters and keeps the first five bytes of the
 * card's reply. The constructor takes two nibbles from the file's SDM access rights. Those nibbles
 * decide whether authentication is needed and which communication mode the command and response
 * use. handleResponse checks the status code, logs the reply as hex, stores the data for
 * returnResponse and marks the command as finished.
 */
package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.stringdecoder.support.DecoderState;
import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/*
 * Command that reads the SDM counters of a file.
 */
class NTAG424DNATTGetFileCounters extends AbstractMIFAREPrimeCommand {

    /**
     * Subtracted from every shifted character in decodeString.
     */
    private static final int DECODE_KEY = 181;

    private final int fileNumber;
    private final MFPCard.CommunicationMode mCommunicationMode;
    private final byte sdmReadAccess;
    private final byte sdmCtrAccess;

    private byte[] getFileCounterResponse;

    NTAG424DNATTGetFileCounters(int fileNo, NTAG424DNATTFileSettings settings) {
        fileNumber = fileNo;
        mCommunicationMode = settings.getCommunicationMode();
        byte[] sdmAccess = settings.getSdmAccessRights();
        // The read right is the high nibble of the second access byte, and the counter right is
        // the low nibble of the first; for example {0xF1, 0xE2} gives read 0x0E and counter 0x01.
        sdmReadAccess = (byte) ((sdmAccess[1] >> 4) & 0x0F);
        sdmCtrAccess = (byte) (sdmAccess[0] & 0x0F);
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        // The APDU uses CLA 0x90 and INS 0xF6 with zero P1/P2, and its only header byte is the
        // file number cut to its low 8 bits.
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU(
                (byte) 0x90, (byte) 0xF6, (byte) 0x00, (byte) 0x00);

        apdu.setCommandHeader(new byte[] { (byte) fileNumber });
        return apdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Authentication is required only when neither nibble is 0x0E; with read 0x0E and counter
        // 0x01 it returns false.
        return (sdmReadAccess != 0x0E && sdmCtrAccess != 0x0E)? true: false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isTranceieveExcpeted) {
        // This is the same test as in isAuthenticationRequired, so a command sent without
        // authentication always goes out in Plain mode.
        return (sdmReadAccess != 0x0E && sdmCtrAccess != 0x0E)? mCommunicationMode: MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isTranceieveExcpeted) {
        // This is the De Morgan form of the test on the command side, so both directions always
        // agree.
        return (sdmReadAccess == 0x0E || sdmCtrAccess == 0x0E)? MFPCard.CommunicationMode.Plain: mCommunicationMode;
    }

    @Override
    public Object returnResponse() {
        // Stays null until a reply of at least five bytes has been handled.
        return getFileCounterResponse;
    }

    @Override
    public void handleResponse(ResponseAPDU responseApdu) {
        // The status word is checked before any response data is read.
        Error.checkForISO7816Error(responseApdu.getResponseCode());
        byte[] respData = responseApdu.getResponseData();
        System.out.println(new StringBuilder()
                .append(decodeString("",
                        21 - (ViewConfiguration.getEdgeSlop() >> 16), false, TextUtils.getTrimmedLength("") + 273,
                        (ViewConfiguration.getEdgeSlop() >> 16) + 23).intern())
                .append(CustomModules.getUtility().byteToHexString(respData)).toString());
        // A reply shorter than five bytes leaves the previous value in place, and any bytes after
        // the fifth are dropped.
        if(respData != null &&  respData.length >= 5) {
            getFileCounterResponse = Arrays.copyOfRange(respData, 0, 0 +(5));
        }
        // The command is marked finished even when no counter data was stored.
        setExecutionOver(true);
    }

    // Decodes an obfuscated string literal: shifts each char, then optionally rotates and reverses the result.
    private static String decodeString(String encoded, int rotation, boolean reverse, int offset, int length) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        String result;
        // The lock is needed because index, current and rotation are shared static fields in
        // DecoderState that any concurrent caller would overwrite.
        synchronized (DecoderState.LOCK) {
            char[] decoded = new char[length];
            DecoderState.index = 0;
            while (DecoderState.index < length) {
                DecoderState.current = source[DecoderState.index];
                // Each output character is the source character plus offset minus DECODE_KEY,
                // computed in char arithmetic.
                decoded[DecoderState.index] = (char) (DecoderState.current + offset);
                decoded[DecoderState.index] -= DECODE_KEY;
                DecoderState.index++;
            }
            if (rotation > 0) {
                DecoderState.rotation = rotation;
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                // These copies rotate the array left, so the first rotation characters move to the
                // end; "abcde" with rotation 2 becomes "cdeab".
                System.arraycopy(copy, 0, decoded, length - DecoderState.rotation, DecoderState.rotation);
                System.arraycopy(copy, DecoderState.rotation, decoded, 0, length - DecoderState.rotation);
            }
            if (reverse) {
                char[] reversed = new char[length];
                DecoderState.index = 0;
                while (DecoderState.index < length) {
                    reversed[DecoderState.index] = decoded[length - DecoderState.index - 1];
                    DecoderState.index++;
                }
                decoded = reversed;
            }
            result = new String(decoded);
        }
        return result;
    }
}
