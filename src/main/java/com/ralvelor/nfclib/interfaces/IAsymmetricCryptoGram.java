package com.ralvelor.nfclib.interfaces;

/**
 * An ECDSA curve that Crypto hands out.
 */
public interface IAsymmetricCryptoGram {
}
