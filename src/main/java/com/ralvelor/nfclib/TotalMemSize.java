/*
 * Names two total memory sizes, TwoK and FourK, without values.
 */
package com.ralvelor.nfclib;

public enum TotalMemSize {
    TwoK, FourK
}
