/*
 * Encrypt and decrypt take a key, an IV and the data. PlusCardBase passes a null IV for its
 * zero-IV CBC, while UltralightCard passes the previous ciphertext block as the IV. getKeyInfo
 * wraps raw key bytes as IKeyData.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * A block cipher with the MACs that the card protocols use.
 */
public interface ICryptoGram {
    enum PaddingMethod {
        METHOD1, METHOD2
    }

    byte[] encrypt(IKeyData key, byte[] iv, byte[] toEncrypt);

    byte[] decrypt(IKeyData key, byte[] iv, byte[] toDecrypt);

    /**
     * PlusCardBase's session MACs go through getNISTCMAC.
     */
    byte[] getCMAC(IKeyData key, byte[] msg);

    byte[] getCMAC(IKeyData key, byte[] msg, byte[] iv);

    byte[] getNISTCMAC(IKeyData key, byte[] msg);

    byte[] getNISTCMAC(IKeyData key, byte[] msg, byte[] iv);

    byte[] addPadding(byte[] ptext, PaddingMethod method, int constantLength);

    int getBlockSize();

    IKeyData getKeyInfo(byte[] key);
}
