package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

/**
 * The ECDSA curve that Crypto names it for; nothing in the program signs or verifies through it.
 */
class ECDSASecp224Cryptogram implements IAsymmetricCryptoGram {
}
