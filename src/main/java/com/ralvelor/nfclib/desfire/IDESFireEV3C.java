/*
 * Adds nothing to IDESFireEV3 and keeps the same EV1 operation set.
 */
package com.ralvelor.nfclib.desfire;

public interface IDESFireEV3C extends IDESFireEV3 {
}
