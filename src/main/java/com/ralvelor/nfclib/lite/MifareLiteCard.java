/*
 * Wraps a classic-card object so that block reads and writes are allowed only after a successful
 * sector authentication. authenticate tries key A, then key B, and records success in static
 * flags: write checks bAuthValid and read checks bTagAuthenticated before either touches the card.
 * Because the flags are static, one successful authentication unlocks every instance in the
 * process until a later authentication fails. Error messages come from decrypt, which depends on
 * cipherKey being set by the static initializer. Most methods also advance the static counters
 * stateIndex and stateValue modulo 128.
 */
package com.ralvelor.nfclib.lite;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import com.charshuffle.CharShuffle;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

final class MifareLiteCard implements ICardLite {

    /**
     * Assigned only by initCipherKey and read by decrypt for both scrambling and the per-character
     * XOR.
     */
    private static long cipherKey;
    private static int stateValue;
    /**
     * Set true together with bAuthValid when either key works, and cleared together when both keys
     * fail; nothing else resets it.
     */
    private static boolean bTagAuthenticated;
    private static boolean bAuthValid;
    private static int stateIndex;

    private IMFClassic mfClassic = null;
    /**
     * Used when authenticate gets a null key, so that case skips the six-byte minimum check.
     */
    private byte[] mDefaultKey = {};

    static {
        stateIndex = 1;
        // Must run before any decrypt call, or decrypt would scramble with a zero key.
        initCipherKey();
        bTagAuthenticated = false;
        bAuthValid = false;
        int nextState = stateValue + 73;
        stateIndex = nextState % 128;
    }

    MifareLiteCard(IMFClassic card) {
        mfClassic = card;
    }

    /*
     * this is specific to Mifare Lite card
     */
    @Override
    public final void write(int blockNumber, byte[] data) {
        int nextState = stateValue + 1;
        stateIndex = nextState % 128;
        boolean b = bAuthValid;
        if (nextState % 2 == 0) {
            // always throws a NullPointerException
            ((MifareLiteCard) null).superHashCode();
        }
        // Rejects the write unless an earlier authenticate call succeeded on some instance.
        if (!b) {
            throw new UsageException(decrypt("", -TextUtils.lastIndexOf("", '0')).intern());
        }

        nextState = stateIndex + 97;
        stateValue = nextState % 128;
        if (nextState % 2 != 0) {
            // always throws a NullPointerException
            int length = ((Object[]) null).length;
        }
        // Null data or more than 16 bytes is refused; shorter arrays go to writeBlock unpadded,
        // and blockNumber is not range-checked here.
        if (data == null || data.length > 16)  // larger than block size
            throw new UsageException(decrypt("", 1 - Color.blue(0)).intern());

        mfClassic.writeBlock(blockNumber, data);
        nextState = stateValue + 111;
        stateIndex = nextState % 128;
    }

    /*
     * this is specific to Mifare Lite card
     */

    @Override
    public final byte[] read(int blockNumber, int length) {
        int nextState = stateValue + 35;
        stateIndex = nextState % 128;
        if (!bTagAuthenticated) {
            throw new UsageException(decrypt("", (ViewConfiguration.getWindowTouchSlop() >> 8) + 1).intern());
        }
        if (length <= 16) {
            nextState = stateValue + 35;
            stateIndex = nextState % 128;
            if (nextState % 2 == 0) {
                // always throws an ArithmeticException
                int quotient = 89 / 0;
            }
        }
        // Only lengths 1 to 16 pass; a request for 4 bytes, for example, returns bytes 0 to 3 of
        // the block.
        if (length == 0 || length > 16) {
            throw new UsageException(decrypt("", -TextUtils.lastIndexOf("", '0')).intern());
        }
        byte[] block = mfClassic.readBlock(blockNumber);
        // The copy detaches the result from the array readBlock returned; if that block is shorter
        // than length, copyOfRange pads the end with zeros.
        byte[] ret = Arrays.copyOfRange(block, 0, length);
        nextState = stateIndex + 65;
        stateValue = nextState % 128;
        if (nextState % 2 != 0) {
            // always throws an ArithmeticException
            int quotient = 98 / 0;
        }
        return ret;
    }

    /*
     * this is specific to Mifare Lite card
     */
    @Override
    public final void authenticate(int sectorNumber, byte[] key) {
        int nextState = stateIndex + 57;
        stateValue = nextState % 128;
        // A null key becomes the empty default key; a non-null key must have at least six bytes,
        // and longer keys are passed on untrimmed.
        if (key == null) {
            key = mDefaultKey;
        }
        else if (key.length < 6) {
            throw new UsageException(decrypt("", 1 - View.resolveSize(0, 0)).intern());
        }

        try {
            // On success both flags are set and the method returns without trying key B.
            mfClassic.authenticateSectorWithKeyA(sectorNumber, key);
            bAuthValid = true;
            bTagAuthenticated = true;
            nextState = stateValue + 15;
            stateIndex = nextState % 128;
            return;
        }
        catch (Exception e) {
            // fall back to key B
        }
        try {
            // Key B gets the same sector and key bytes; if it also fails, both flags are cleared
            // and key B's exception is rethrown while key A's is discarded.
            mfClassic.authenticateSectorWithKeyB(sectorNumber, key);
            bAuthValid = true;
            bTagAuthenticated = true;
            nextState = stateValue + 15;
            stateIndex = nextState % 128;
            return;
        }
        catch (Exception e) {
            bTagAuthenticated = false;
            bAuthValid = false;
            throw e;
        }
    }

    /*
     * this is specific to Mifare Lite card
     */
    @Override
    public final CardType getCardType() {
        int nextState = stateValue + 93;
        stateIndex = nextState % 128;
        CardType type = mfClassic.getType();
        if (nextState % 2 == 0) {
            // always throws a NullPointerException
            ((MifareLiteCard) null).superHashCode();
        }
        return type;
    }

    /*
     * this is specific to Mifare Lite card
     */
    @Override
    public final IReader getReader() {
        int nextState = stateValue + 83;
        stateIndex = nextState % 128;
        IReader reader = mfClassic.getReader();
        nextState = stateValue + 89;
        stateIndex = nextState % 128;
        return reader;
    }

    /**
     * Scrambles the input with cipherKey, then XORs each character from position 4 on with one of
     * the first four characters and with its distance from position 4 times the key. For example,
     * position 5 is XORed with position 1 and the low 16 bits of 1 × cipherKey. The first four
     * characters serve only as the mask and are dropped from the result.
     */
    private static String decrypt(String text, int numberOfLastPages) {

        char[] data = text != null ? text.toCharArray() : null;

        // The lock is needed because the loop uses CharShuffle's static index and counter fields,
        // which concurrent callers would otherwise overwrite.
        synchronized (CharShuffle.lock) {
            char[] state = CharShuffle.scramble(cipherKey, data, numberOfLastPages);
            for (CharShuffle.index = 4; CharShuffle.index < state.length; CharShuffle.index++) {
                CharShuffle.counter = CharShuffle.index - 4;
                state[CharShuffle.index] = (char) (state[CharShuffle.index] ^
                        state[CharShuffle.index % 4] ^
                        CharShuffle.counter * cipherKey);
            }
            String result = new String(state, 4, state.length - 4);
            return result;
        }
    }

    static void initCipherKey() {
        cipherKey = 2683516991654717999L;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
