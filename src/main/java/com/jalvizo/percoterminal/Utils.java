/*
 * Static helpers for turning card bytes into numbers and hex text, SHA-256 hashing, one shared
 * Socket and SharedPreferences access. The byte helpers differ in byte order: toDec treats index 0
 * as least significant, toReversedDec treats the last index that way, and toHex prints from the
 * last byte to the first. Preference access is split between a named preferences file and the
 * default preferences.
 */
package com.jalvizo.percoterminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvizo.percoterminal.http.Socket;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    static String KEY_UID = "UID";
    static String KEY_FIRST_UPDATE = "FIRST_SYNC";
    static String KEY_SYNC_DATE = "SYNC_DATE";
    static String KEY_DB_KEY = "DB_KEY";
    static String KEY_LAST_ALLOW_WORK_STATE = "LAST_ALLOW_WORK_STATE";
    static String KEY_HOST = "HOST";
    // The card settings JSON and the allowed card families (a JSON array), as a PERCo-WEB sync stores them
    static String KEY_CARD_SETTINGS = "CARD_SETTINGS";
    static String KEY_ALLOW_CARDS = "ALLOW_CARDS";

    private static Socket socketInst;

    /**
     * Creates the Socket on the first call and returns that same instance after that.
     */
    static Socket SocketConnect() {
        if (socketInst == null)
            socketInst = new Socket();
        return socketInst;
    }

    /**
     * Преобразует hex [16] -> dec [10]
     *
     * @param bytes
     * @return long
     */
    public static long toDec(byte[] bytes) {
        // Little-endian: {0x34, 0x12} gives 52 + 18 * 256 = 4660. After eight bytes the factor
        // wraps to zero, so any further bytes add nothing.
        long result = 0;
        long factor = 1;
        for (int i = 0; i < bytes.length; ++i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }

    public static String toWiegand26String(long dec) {
        // Splits into the part above 16 bits and the low 16 bits: 0x123456 (1193046) gives
        // "18/13398".
        return (dec / 65536) + "/" + (dec % 65536);
    }

    /**
     * Преобразует hex [16] -> dec [10]
     *
     * @param bytes
     * @return dec
     */
    public static long toWiegand26(byte[] bytes) {
        // toHex lists bytes from last to first, so only the last three bytes count, with the last
        // lowest: {0xAA, 0x01, 0x02, 0x03} gives 3 + 2 * 256 + 1 * 65536 = 66051. An empty array
        // gives an empty token and parseInt throws NumberFormatException.
        String hex = toHex(bytes);
        String[] list = hex.split(" ");
        String card = "0", code1, code2;
        code1 = (list.length > 1) ? list[1] : "0";
        card = (Integer.parseInt(list[0], 16) + Integer.parseInt(code1, 16) * 256) + "";
        code2 = (list.length > 2) ? list[2] : "0";
        return Long.parseLong(card) + Integer.parseInt(code2, 16) * (65536);
    }

    /**
     * Возвращенный массив байт реверсируется и только потом преобразуется в hex.
     *
     * @param bytes
     */
    public static long toReversedWiegand26(byte[] bytes) {
        //revert
        Utils.reverse(bytes);
        // The caller's array is reversed in place, and toHex reverses the order again, so the
        // first three original bytes count, with the first lowest: {0xAA, 0x01, 0x02, 0x03} gives
        // 170 + 256 + 2 * 65536 = 131498.
        String hex = toHex(bytes);
        String[] list = hex.split(" ");

        String card = "0", code1, code2;
        code1 = (list.length > 1) ? list[1] : "0";
        card = (Integer.parseInt(list[0], 16) + Integer.parseInt(code1, 16) * 256) + "";
        code2 = (list.length > 2) ? list[2] : "0";
        return Long.parseLong(card) + Integer.parseInt(code2, 16) * (65536);
    }

    /**
     * Преобразует byte[] в dec, читая байты в обратном порядке
     *
     * @param bytes
     */
    public static long toReversedDec(byte[] bytes) {
        // Big-endian: {0x12, 0x34} gives 0x34 + 0x12 * 256 = 4660, the same as toDec on {0x34,
        // 0x12}.
        long factor = 1;
        long result = 0l;

        for (int i = bytes.length - 1; i >= 0; --i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256;
        }
        return result;
    }

    /**
     * Преобразует byte[] в обратном порядке в hex.
     *
     * @param bytes
     * @return hex xx xx xx xx and etc.
     */
    public static String toHex(byte[] bytes) {
        // Two lowercase digits per byte, space separated, last byte first: {0x0A, 0xFF} gives "ff
        // 0a", and an empty array gives "".
        StringBuilder result = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; --i) {
            int b = bytes[i] & 0xff;
            if (b < 0x10)
                result.append('0');
            result.append(Integer.toHexString(b));
            if (i > 0) {
                result.append(" ");
            }
        }
        return result.toString();
    }

    /**
     * Реверсирование массива
     *
     * @param array
     */
    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        byte tmp;
        // Swaps pairs from both ends toward the middle; with an odd length the middle byte stays
        // in place.
        for (int i = 0, j = array.length - 1; j > i; i++, j--) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
        }
    }

    /**
     * Преобразует hex string в byte
     *
     * @param s
     */
    public static byte[] hexStringToByteArray(String s) {
        // Reads two characters per byte, so "1234" gives {0x12, 0x34}; with an odd length the last
        // character is dropped.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Преобразование byte[] в hex
     *
     * @param bytes
     */
    public static String bin2hex(byte[] bytes) {
        // The BigInteger with signum 1 reads the bytes as unsigned, and the width of two digits
        // per byte keeps leading zeros: {0x00, 0x1F} gives "001F" in uppercase.
        return String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
    }

    /**
     * Returns the 32-byte SHA-256 digest of the tag's bytes in the platform default charset.
     */
    public static byte[] getHash(String tag) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        digest.reset();
        return digest.digest(tag.getBytes());
    }

    /**
     * Имя файла SharedPreferences
     */
    final static String SHARED_PREFERENCES_NAME = " SHARED_PREFERENCES_NAME ";

    /**
     * @param key
     */
    public static boolean getBooleanFromSP(Context context, String key) {
        // Mode 0 is Context.MODE_PRIVATE; a missing key reads as false.
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        return pref.getBoolean(key, false);
    }

    /**
     * @param key
     * @param value
     */
    public static void saveBooleanInSP(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        // apply writes to disk in the background, so the call returns before the value is stored.
        editor.apply();
    }

    /**
     * @param key
     */
    public static String getStringFromSP(Context context, String key) {
        // A missing key reads as an empty string.
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        return pref.getString(key, "");
    }

    /**
     * @param key
     * @param value
     */
    public static void saveStringnSP(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }


    /**
     * @param con
     * @param key
     */
    public static String readStringPreferences(Context con, String key) {
        // Uses the default preferences rather than the named file and returns "none" when the key
        // is missing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        if (prefs != null) {
            if (!prefs.getString(key, "none").equals("none")) {
                return prefs.getString(key, "none");
            }
        }
        return "none";
    }

    /**
     * @param con
     * @param key
     * @param value
     */
    public static Boolean readBooleanPreferences(Context con, String key, boolean value) {
        // Returns true only when the stored value, or the given default if none is stored, is
        // true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        if (prefs != null) {
            if (prefs.getBoolean(key, value)) {
                return prefs.getBoolean(key, value);
            }
        }
        return false;
    }
}
