/*
 * Builds ISO 7816 command frames for selecting an application and for external authentication, and
 * sends them through the transceive module of the supplied CustomModules. The keyed select reads
 * two 16-byte blocks from the card's reply and decrypts the second with AES in ECB mode. It keeps
 * both blocks in sessionData. isoExternalAuthenticate needs that session data, so a keyed
 * isoSelect on the same instance must come first. Every reply is checked for a trailing 90 00
 * status word. Card failures raise PICCException, and missing arguments raise UsageException.
 */
package com.ralvelor.nfclib;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.charshuffle.KeyStreamState;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Arrays;

public class ISOCommands {
    public boolean isAuthenticated;
    public boolean isSecureMessagingEnabled;
    public String TAG;
    /**
     * AES cipher in ECB mode, taken from the crypto module once in the constructor. It both
     * decrypts the card's cryptogram and computes the CMAC for external authentication.
     */
    private final ICryptoGram cryptoGram;
    private final CustomModules modules;
    // Counters driving the obfuscator's opaque branches.
    private static int stateA;
    private static int stateB;
    // Key material mixed into every decoded string character.
    private static int keyInt;
    private static long keyLong;
    private static char keyChar;
    /**
     * Null until a keyed isoSelect succeeds. It then holds the 16 plain bytes from the select
     * reply followed by their XOR with the decrypted block, 32 bytes in all, and
     * isoExternalAuthenticate refuses to run without it.
     */
    private byte[] sessionData = null;
    static {
        ISOCommands.stateB = 1;
        ISOCommands.keyLong = -8602391234916109212L;
    }

    public ISOCommands(final CustomModules modules) {
        this.modules = modules;
        this.cryptoGram = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
    }

    /**
     * Sends a SELECT by name for the given identifier and returns only if the card answers with a
     * success status. Null or empty input is rejected before anything is sent.
     */
    public void isoSelect(final byte[] array) {
        if (array == null || array.length == 0) {
            int offsetAfter = TextUtils.getOffsetAfter("", 0);
            char indexOf = (char)(TextUtils.indexOf("", '0', 0) + 1);
            throw new UsageException(decryptString("", (1597808619 - offsetAfter), "", indexOf, "").intern());
        }
        // The frame is CLA 00, INS A4, P1 04 (select by name), P2 00, then Lc, the identifier and
        // Le 00. A 7-byte identifier gives 5 + 7 + 1 = 13 bytes. Lc is a single byte, so only
        // lengths up to 255 are carried intact.
        final byte[] append = CustomModules.getUtility().append(new byte[][] { { 0, -92, 4, 0, (byte)array.length }, array, { 0 } });
        final byte[] transceiveApdu = this.transceiveApdu(append);
        // A reply shorter than two bytes has no status word and is reported as a card error.
        if (transceiveApdu != null && transceiveApdu.length >= 2) {
            final int n = stateA + 121;
            stateB = n % 128;
            if (isSuccess(transceiveApdu)) {
                final int n2 = stateB + 43;
                stateA = n2 % 128;
                if (n2 % 2 != 0) {
                    // Opaque branch: dereferences null and throws.
                    final Object[] none = null;
                    final int length = none.length;
                }
                return;
            }
        }
        throw new PICCException(decryptString("", TextUtils.getOffsetAfter("", 0), "", (char)((ViewConfiguration.getTapTimeout() >> 16) + 50695), "").intern());
    }

    /**
     * Selects the application and, when a key is given, derives session data from the card's reply
     * and returns the XOR block. With no key it falls back to the plain select and returns null.
     */
    public byte[] isoSelect(final byte[] array, final IKeyData keyData) {
        if (array != null) {
            final int n = stateB + 87;
            stateA = n % 128;
            boolean empty;
            if (n % 2 != 0) {
                final int length = array.length;
                // Opaque branch: always throws ArithmeticException.
                final int trap = 49 / 0;
                empty = length == 0;
            }
            else {
                empty = array.length == 0;
            }
            if (!empty) {
                if (keyData == null) {
                    final int n2 = stateA + 107;
                    stateB = n2 % 128;
                    final int n3 = (n2 % 2 == 0) ? 0 : 1;
                    isoSelect(array);
                    if (n3 != 1) {
                        ((ISOCommands) null).superHashCode();
                    }
                    return null;
                }
                // The frame has the same layout as the plain select: header 00 A4 04 00, Lc, the
                // identifier, then Le 00.
                final byte[] append = CustomModules.getUtility().append(new byte[][] { { 0, -92, 4, 0, (byte)array.length }, array, { 0 } });
                final byte[] transceiveApdu = this.transceiveApdu(append);
                if (transceiveApdu != null) {
                    int n4 = stateA + 27;
                    stateB = n4 % 128;
                    if (transceiveApdu.length >= 2) {
                        if (!isSuccess(transceiveApdu)) {
                            // The error text carries the status description looked up by the
                            // reply's first byte, followed by that byte as a signed decimal.
                            final String intern = decryptString("", ExpandableListView.getPackedPositionChild(0L) - 407005218, "", (char)(ImageFormat.getBitsPerPixel(0) + 1), "").intern();
                            throw new PICCException(new StringBuilder()
                                    .append(intern)
                                    .append(ISOResponseCodes.sNativeRespStatus.get(Byte.valueOf(transceiveApdu[0])))
                                    .append(transceiveApdu[0]).toString());
                        }
                        // Bytes 4 to 19 of the reply are used as they are, and bytes 20 to 35 are
                        // decrypted under the key with a zero 16-byte IV. copyOfRange pads with
                        // zeros if the reply is shorter than 36 bytes, but throws if it is shorter
                        // than 4.
                        final byte[] copyOfRange = Arrays.copyOfRange(transceiveApdu, 4, 20);
                        final byte[] decrypt = this.cryptoGram.decrypt(keyData, new byte[16], Arrays.copyOfRange(transceiveApdu, 20, 36));
                        // The XOR of the decrypted block with the plain block is both the returned
                        // value and the second half of sessionData, so a later external
                        // authentication MACs exactly these 32 bytes.
                        final byte[] xor = CustomModules.getUtility().xor(decrypt, copyOfRange);
                        this.sessionData = CustomModules.getUtility().append(new byte[][] { copyOfRange, xor });
                        final int n10 = stateB + 51;
                        stateA = n10 % 128;
                        return xor;
                    }
                }
                throw new PICCException(decryptString("", ViewConfiguration.getDoubleTapTimeout() >> 16, "", (char)(Process.getGidForName("") + 50696), "").intern());
            }
        }
        throw new UsageException(decryptString("", 1597808619 - (ViewConfiguration.getJumpTapTimeout() >> 16), "", (char)(ViewConfiguration.getMaximumDrawingCacheSize() >> 24), "").intern());
    }

    /**
     * All commands go through the transceive module held by modules, so the reader connection and
     * timeout are handled there.
     */
    private byte[] transceiveApdu(final byte[] array) {
        final int n = stateB + 103;
        stateA = n % 128;
        final byte[] apduExchange = this.modules.getTransceive().apduExchange(array);
        final int n3 = stateA + 23;
        stateB = n3 % 128;
        if (n3 % 2 != 0) {
            return apduExchange;
        }
        ((ISOCommands) null).superHashCode();
        return apduExchange;
    }

    /**
     * Sends the card proof of the key: the CMAC of sessionData under the key is cut to 8 bytes and
     * sent as EXTERNAL AUTHENTICATE. A null key or a missing prior keyed select raises
     * UsageException before anything is sent.
     */
    public void isoExternalAuthenticate(final IKeyData keyData) {
        final int n = stateB + 55;
        stateA = n % 128;
        if (keyData == null) {
            final int n3 = ViewConfiguration.getKeyRepeatTimeout() >> 16;
            final char argb = (char)Color.argb(0, 0, 0, 0);
            throw new UsageException(decryptString("", n3 - 1001005977, "", argb, "").intern());
        }
        if (this.sessionData == null) {
            final int indexOf = TextUtils.indexOf("", "", 0, 0);
            final char indexOf2 = (char)(TextUtils.indexOf("", "", 0) + 53611);
            throw new UsageException(decryptString("", indexOf - 407186, "", indexOf2, "").intern());
        }
        // The frame is CLA 00, INS 82, P1 00, P2 00, Lc 08, then the 8 compacted MAC bytes, 13
        // bytes in all.
        final byte[] transceiveApdu = this.transceiveApdu(CustomModules.getUtility().append(new byte[][] { { 0, -126, 0, 0, 8 }, compactKey(this.cryptoGram.getCMAC(keyData, this.sessionData)) }));
        if (transceiveApdu == null || transceiveApdu.length < 2) {
            final int n4 = ViewConfiguration.getScrollBarSize() >> 8;
            char argb2 = (char)(50695 - View.MeasureSpec.makeMeasureSpec(0, 0));
            throw new PICCException(decryptString("", n4, "", argb2, "").intern());
        }
        // Here the status description is looked up by SW1, the second-to-last byte, whereas the
        // keyed select looks it up by the reply's first byte.
        if (!isSuccess(transceiveApdu)) {
            final int lastIndexOf = TextUtils.lastIndexOf("", '0');
            final char alpha = (char)Color.alpha(0);
            final String intern = decryptString("", lastIndexOf - 407005218, "", alpha, "").intern();
            throw new PICCException(new StringBuilder()
                    .append(intern)
                    .append(ISOResponseCodes.sNativeRespStatus.get(Byte.valueOf(transceiveApdu[transceiveApdu.length - 2]))).toString());
        }
        final int n5 = stateA + 101;
        stateB = n5 % 128;
        if (n5 % 2 != 0) {
            return;
        }
        ((ISOCommands) null).superHashCode();
    }

    /**
     * Only a reply ending in status word 90 00 can be reported as success; in signed Java bytes
     * that is -112 and 0. Callers must make sure the array has at least two bytes.
     */
    private static boolean isSuccess(final byte[] array) {
        if (array[array.length - 2] == -112 && array[array.length - 1] == 0) {
            final int n = stateA + 71;
            stateB = n % 128;
            return n % 2 != 0;
        }
        final int n6 = stateA + 95;
        stateB = n6 % 128;
        if (n6 % 2 != 0) {
            return false;
        }
        // Opaque branch: always throws ArithmeticException.
        final int trap = 74 / 0;
        return false;
    }

    // Packs the odd-indexed bytes of the MAC into its first eight bytes.
    private static byte[] compactKey(final byte[] array) {
        final int n = stateB + 89;
        stateA = n % 128;
        int target = 0;
        int source = 1;
        // Each pass copies byte source into slot target, so a 16-byte MAC m0..m15 ends up with m1,
        // m3, ..., m15 in slots 0 to 7. The input array is changed in place and must hold at least
        // 16 bytes.
        while (source < 16) {
            final int n3 = stateB + 65;
            stateA = n3 % 128;
            if (n3 % 2 != 0) {
                array[target] = array[source];
                target += 20;
                continue;
            }
            array[target] = array[source];
            source += 2;
            target++;
        }
        // Only the first eight bytes are returned, which form the 8-byte payload that Lc announces
        // in the authenticate frame.
        return Arrays.copyOfRange(array, 0, 8);
    }

    private static String decryptString(String s, int max, String key, char key2, String s2) {
        final char[] stateChars = s2 != null ? s2.toCharArray() : null;
        final char[] keyChars = key != null ? key.toCharArray() : null;
        final char[] dataChars = s != null ? s.toCharArray() : null;
        String result;
        // The lock serialises callers because position and carry live in static fields of
        // KeyStreamState that every call writes.
        synchronized (KeyStreamState.lock) {
            final char[] keyCopy = keyChars.clone();
            final char[] stateCopy = stateChars.clone();
            keyCopy[0] = (char) (key2 ^ keyCopy[0]);
            stateCopy[2] += (char) max;
            final int length = dataChars.length;
            final char[] decoded = new char[length];
            KeyStreamState.position = 0;
            while (KeyStreamState.position < length) {
                final int k1 = (KeyStreamState.position + 2) % 4;
                final int k2 = (KeyStreamState.position + 3) % 4;
                KeyStreamState.carry = (char) ((keyCopy[KeyStreamState.position % 4] * 32718 + stateCopy[k1]) % 65535);
                stateCopy[k2] = (char) ((keyCopy[k2] * 32718 + stateCopy[k1]) / 65535);
                keyCopy[k2] = KeyStreamState.carry;
                final int index = KeyStreamState.position;
                final char current = dataChars[KeyStreamState.position];
                decoded[index] = (char) (keyCopy[k2] ^ current ^ keyLong ^ keyInt ^ keyChar);
                KeyStreamState.position++;
            }
            result = new String(decoded);
        }
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
