package com.ralvelor.nfclib.plus;

/**
 * The SL3 side of a Plus EV1 that is still in SL1.
 */
public interface IPlusEV1SL3 {
}
