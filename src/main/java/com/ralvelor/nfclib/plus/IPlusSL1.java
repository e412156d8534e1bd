package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.classic.IMFClassic;

/**
 * A MIFARE Plus in SL1, read like a Classic card.
 */
public interface IPlusSL1 extends IPlus, IMFClassic {
}
