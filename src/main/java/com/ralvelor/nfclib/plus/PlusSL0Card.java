/*
 * Represents a Plus card at security level SL0 and builds its details record. The record combines
 * a fixed vendor ID, the inherited delivery type and name, the reader's protocol details, a size
 * taken from totalMemSize, and a security-level label. The label is built by decryptSecurityLevel
 * from the static key arrays and is set only when readSecurityLevel reports SL3 or SL0. Other
 * levels leave the label unset. The static counters stateIndex and stateValue move modulo 128
 * along the way.
 */
package com.ralvelor.nfclib.plus;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.charshuffle.DecoderState;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

final class PlusSL0Card extends PlusCardBase implements IPlusSL0 {

    PlusSL0Card(CustomModules modules) {
        super(modules);
    }

    /** {@inheritDoc} */
    @Override
    public final CardType getType() {

        int nextState = stateIndex + 5;
        stateValue = nextState % 128;
        if (nextState % 2 != 0)
        {
            // always throws a NullPointerException
            ((PlusSL0Card) null).superHashCode();
        }
        // The type is fixed and does not come from the card.
        return CardType.PlusSL0;
    }

    /**
     * To get the Card details
     *
     *
     * @return IPlus.CardDetails
     */
    @Override
    public final IPlus.CardDetails getCardDetails() {
        IPlus.CardDetails cDetails = new IPlus.CardDetails();
        boolean b = true;
        cDetails.vendorID = 4;
        cDetails.deliveryType = getDeliveryType();
        cDetails.cardName = getCardName();

        // The five protocol fields are copied only when the reader returns details; both branches
        // below copy the same values.
        ProtocolDetails pDetails = getReader().getProtocolDetails();

        if (pDetails != null) {
            int nextState = stateIndex + 27;
            stateValue = nextState % 128;
            int detailsBranch = nextState % 2 != 0 ? 30 : 29;
            if (detailsBranch != 30) {
                cDetails.uid = pDetails.uid;
                cDetails.atqa = pDetails.atqa;
                cDetails.sak = pDetails.sak;
                cDetails.maxTranscieveLength = pDetails.maxTransceiveLength;
                cDetails.historicalBytes = pDetails.historicalBytes;
            } else {
                cDetails.uid = pDetails.uid;
                cDetails.atqa = pDetails.atqa;
                cDetails.sak = pDetails.sak;
                cDetails.maxTranscieveLength = pDetails.maxTransceiveLength;
                cDetails.historicalBytes = pDetails.historicalBytes;
                // always throws a NullPointerException
                ((PlusSL0Card) null).superHashCode();
            }
        }
        int fourKBranch = 55;
        int otherBranch = 50;
        // FourK gives 4096 and TwoK gives either 2048 or 13494, depending on counter parity: with
        // stateValue 0 the next state is 7, which is odd, so the result is 2048. Any other size
        // leaves totalMemory at its default.
        int memoryBranch = this.totalMemSize == TotalMemSize.FourK ? fourKBranch : otherBranch;
        if (memoryBranch != fourKBranch) {
            // b is never changed from true, so this only tests for TwoK.
            int isTwoK = this.totalMemSize == TotalMemSize.TwoK ? (b ? 1 : 0) : 0;
            if (isTwoK != 0) {
                int nextState = stateValue + 7;
                stateIndex = nextState % 128;
                int evenStateMemory = 13494;
                int twoKMemory = 2048;
                cDetails.totalMemory = nextState % 2 == 0 ? evenStateMemory : twoKMemory;
            }
        } else {
            cDetails.totalMemory = 4096;
        }
        // The inherited securityLevel field is refreshed on every call, so it reflects the most
        // recent read.
        securityLevel = readSecurityLevel();
        if (securityLevel == IPlus.SecurityLevel.SL3) {
            int offset = android.os.Process.getGidForName("") + 380145989;
            byte xorKey = (byte) (-66 - (ViewConfiguration.getMinimumFlingVelocity() >> 16));
            float maxVolume = AudioTrack.getMaxVolume();
            // Label for SL3; all five decoding arguments come from constants adjusted by platform
            // calls.
            cDetails.securityLevel = decryptSecurityLevel(offset, xorKey,
                    38832601 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                    -45 - Color.argb(0, 0, 0, 0), (short) (-110 - Color.blue(0))).intern();
        } else {
            int notSL0 = securityLevel != IPlus.SecurityLevel.SL0 ? 1 : 0;
            // Only SL0 gets a label here; SL1 or SL2 leave cDetails.securityLevel unset.
            if (notSL0 == 0) {
                int nextState = stateValue + 23;
                stateIndex = nextState % 128;
                int offset = Drawable.resolveOpacity(0, 0) + 380146003;
                byte xorKey = (byte) (MotionEvent.axisFromString("") + 37);
                float minVolume = AudioTrack.getMinVolume();
                cDetails.securityLevel = decryptSecurityLevel(offset, xorKey,
                        (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 38832600,
                        -45 - View.resolveSizeAndState(0, 0, 0),
                        (short) (-87 - TextUtils.indexOf("", "", 0, 0))).intern();
            }
        }
        return cDetails;
    }

    /**
     * Builds a label one character at a time as a running sum. The first character is START_CHAR
     * plus partOne. Each later character takes the next key-array element read backwards, adds
     * partTwo, XORs the result with xorKey and adds the previous character. Each character
     * therefore depends on all the ones before it.
     */
    private static String decryptSecurityLevel(int offset, byte xorKey, int partOne, int minusCount, short partTwo) {
        // The lock guards DecoderState's static position, index and character fields, which the
        // loop uses as working variables.
        synchronized (DecoderState.LOCK) {
            StringBuilder builder = new StringBuilder();
            // A sum of -1 means the label length is stored in the key array at START_POS + offset
            // rather than given by the caller.
            boolean isCountNegative = (minusCount + SECOND_PART) == -1;
            // With minusCount -45 and SECOND_PART 61, the label has 16 characters.
            int codewordLength = minusCount + SECOND_PART;
            if (isCountNegative) {
                // The byte array is preferred whenever it is non-null; the short array is read
                // only when the byte array is null.
                if (byteKeyArray != null) {
                    codewordLength = (byte) (byteKeyArray[START_POS + offset] + SECOND_PART);
                } else {
                    codewordLength = (short) (shortKeyArray[START_POS + offset] + SECOND_PART);
                }
            }
            // A zero or negative length yields an empty string.
            if (codewordLength > 0) {
                // Reading starts at the highest index and moves down, so a 16-character label
                // without a stored length reads indices 14 + offset + START_POS down to offset +
                // START_POS.
                DecoderState.position = codewordLength - 2 + offset + START_POS + (isCountNegative ? 1 : 0);
                DecoderState.current = (char)(START_CHAR + partOne);
                builder.append(DecoderState.current);
                DecoderState.previous= DecoderState.current;
                for (DecoderState.index = 1; DecoderState.index < codewordLength; DecoderState.index++) {
                    byte tempStoreByte;
                    short tempStoreShort;
                    if (byteKeyArray != null) {
                        tempStoreByte = byteKeyArray[DecoderState.position--];
                        DecoderState.current = (char)(((byte)(tempStoreByte + partTwo) ^ xorKey) + DecoderState.previous);
                    } else {
                        tempStoreShort = shortKeyArray[DecoderState.position--];
                        DecoderState.current = (char)(((short)(tempStoreShort + partTwo) ^ xorKey) + DecoderState.previous);
                    }
                    builder.append(DecoderState.current);
                    DecoderState.previous = DecoderState.current;
                }
            }
            String codeword = builder.toString();
            return codeword;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * Key material for decryptSecurityLevel; its non-null state decides which array is indexed.
     */
    private static byte[] byteKeyArray = {};
    private static short[] shortKeyArray;
    private static int SECOND_PART = 61;
    /**
     * Combined with the caller's partOne to form the first character of a label.
     */
    private static int START_CHAR = -38832518 + 1 + 0;
    /**
     * Added to the caller's offset to find the index where reading begins.
     */
    private static int START_POS = -380145988;
    private static int stateValue;
    private static int stateIndex = 1;
}
