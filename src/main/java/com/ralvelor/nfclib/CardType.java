package com.ralvelor.nfclib;

/**
 * The card families that NxpNfcLib tells apart.
 */
public enum CardType {
    UnknownCard, MIFAREClassic, Ultralight, UltralightEV1_11, UltralightC,
    PlusSL0, PlusSL1, PlusSL3, PlusEV1SL0, PlusEV1SL1, PlusEV1SL3, PlusEV2SL0, PlusEV2SL3,
    DESFireEV1, DESFireEV2, NTag413DNA
}
