/*
 * Adds nothing to IDESFireEV2, so EV3 cards offer the same EV1 operations.
 */
package com.ralvelor.nfclib.desfire;

public interface IDESFireEV3 extends IDESFireEV2 {
}
