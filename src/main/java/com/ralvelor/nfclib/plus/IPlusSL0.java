/*
 * A Plus in SL0 that reports its card type and details.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;

public interface IPlusSL0 extends IPlus {
    CardType getType();

    IPlus.CardDetails getCardDetails();
}
