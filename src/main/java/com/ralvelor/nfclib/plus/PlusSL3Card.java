/*
 * Represents a Plus card at security level SL3 and builds the same kind of details record as the
 * SL0 card. It copies the protocol fields, derives the memory size and adds a label for SL3 or
 * SL0. The label comes from decryptString, which shifts each character by a fixed amount, rotates
 * the array and optionally reverses it. The static counters stateIndex and stateValue advance
 * modulo 128 during the build.
 */
package com.ralvelor.nfclib.plus;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import com.charshuffle.StringTransformer;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

final class PlusSL3Card extends PlusCardBase implements IPlusSL3 {

    protected PlusSL3Card(CustomModules modules) {
        super(modules);
    }

    /**
     * To get the Card details
     *
     *
     * @return IPlus.CardDetails
     */
    @Override
    public final IPlus.CardDetails getCardDetails() {

        IPlus.CardDetails cardDetails = new IPlus.CardDetails();
        cardDetails.vendorID = 4;
        cardDetails.deliveryType = getDeliveryType();
        cardDetails.cardName = getCardName();

        ProtocolDetails pDetails = getReader().getProtocolDetails();
        // Protocol fields are copied only when the reader reports details.
        int detailsBranch = pDetails != null ? 57 : 91;
        if (detailsBranch == 57) {
            cardDetails.uid = pDetails.uid;
            cardDetails.atqa = pDetails.atqa;
            cardDetails.sak = pDetails.sak;
            cardDetails.maxTranscieveLength = pDetails.maxTransceiveLength;
            cardDetails.historicalBytes = pDetails.historicalBytes;
        }

        // FourK gives 4096 and TwoK gives 2048 or 29921 by counter parity: with stateValue 0 the
        // state is 105, which is odd, so the result is 2048. Other sizes leave the default.
        int memoryBranch = this.totalMemSize == TotalMemSize.FourK ? 7 : 46;
        if (memoryBranch != 7) {
            int isTwoK = this.totalMemSize == TotalMemSize.TwoK ? 1 : 0;
            if (isTwoK != 0) {
                int nextState = stateValue + 105;
                stateIndex = nextState % 128;
                cardDetails.totalMemory = nextState % 2 == 0 ? 29921 : 2048;
            }
        } else {
            cardDetails.totalMemory = 4096;
        }
        securityLevel = readSecurityLevel();
        if (securityLevel == IPlus.SecurityLevel.SL3) {
            // The SL3 label is reversed after rotation, and the SL0 label below is not.
            cardDetails.securityLevel = decryptString("", (android.os.Process.myTid() >> 22) + 2, true,
                    TextUtils.getOffsetBefore("", 0) + 258, View.resolveSizeAndState(0, 0, 0) + 16).intern();
        } else {
            int notSL0 = securityLevel != IPlus.SecurityLevel.SL0 ? 1 : 0;
            if (notSL0 == 0) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                cardDetails.securityLevel = decryptString("",
                        (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 6, false,
                        258 - (ViewConfiguration.getMinimumFlingVelocity() >> 16), View.MeasureSpec.getMode(0) + 16)
                        .intern();
                int nextState = stateValue + 75;
                stateIndex = nextState % 128;
            }
        }
        int nextState = stateValue + 17;
        stateIndex = nextState % 128;
        if (nextState % 2 == 0) {
            // always throws a NullPointerException
            ((PlusSL3Card) null).superHashCode();
        }
        return cardDetails;
    }

    /**
     * Reads the first length characters of text, so text must hold at least that many.
     */
    private static String decryptString(String text, int rotation, boolean reverse, int charOffset, int length) {
        // The lock guards StringTransformer's static index, current and shift fields, which serve
        // as loop variables.
        synchronized (StringTransformer.LOCK) {
            char[] chars = text != null ? text.toCharArray() : null;
            char[] state = new char[length];
            // initialize
            for (StringTransformer.index = 0; StringTransformer.index < length; StringTransformer.index++) {
                StringTransformer.current = chars[StringTransformer.index];
                state[StringTransformer.index] = (char) (StringTransformer.current + charOffset);
                // The net shift per character is charOffset minus OFFSET, so charOffset 258 adds
                // 92; char arithmetic wraps modulo 65536.
                state[StringTransformer.index] -= OFFSET;
            }
            // rotate
            if (rotation > 0) {
                // Rotates left by rotation: with length 5 and rotation 2, abcde becomes cdeab. The
                // copies need rotation to be no greater than length.
                StringTransformer.shift = rotation;
                char[] tmpArr = new char[length];
                System.arraycopy(state, 0, tmpArr, 0, length);
                System.arraycopy(tmpArr, 0, state, (length - StringTransformer.shift), StringTransformer.shift);
                System.arraycopy(tmpArr, StringTransformer.shift, state, 0, (length - StringTransformer.shift));
            }
            // reverse
            if (reverse) {
                // Reversal works on the rotated array, so the two steps must keep this order to
                // produce the same string.
                char[] tmpArr = new char[length];
                for (StringTransformer.index = 0; StringTransformer.index < length; StringTransformer.index++) {
                    tmpArr[StringTransformer.index] = state[length - StringTransformer.index - 1];
                }
                state = tmpArr;
            }
            return new String(state);
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * Subtracted from every character after charOffset is added.
     */
    private static int OFFSET = 166;
    private static int stateValue;
    private static int stateIndex = 1;
}
