/*
 * Entry point to the library's crypto: CRC16 and CRC32 computation and checks, random bytes, and
 * the AES, 3DES and ECDSA objects used by the card code.
 */
package com.ralvelor.nfclib.interfaces;

public interface ICrypto {
    /**
     * The mode asked for with AES or 3DES; the Plus code uses both ECB and CBC.
     */
    enum CryptAlgoMode {
        ECB, CBC
    }

    boolean checkCRC16(byte[] theBuffer);

    boolean checkCRC32(byte[] theBuffer);

    int crc16(byte[] theBuffer);

    int crc32(byte[] theBuffer);

    byte[] generateRandom(int sizeInBytes);

    ICryptoGram getAESCrypto(CryptAlgoMode algoMode);

    ICryptoGram getTripleDESCrypto(CryptAlgoMode algoMode);

    IAsymmetricCryptoGram getECDSASecp192CryptoGram();

    IAsymmetricCryptoGram getECDSASecp128CryptoGram();

    IAsymmetricCryptoGram getECDSASecp224CryptoGram();
}
