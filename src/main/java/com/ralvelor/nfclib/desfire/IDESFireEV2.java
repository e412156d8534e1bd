/*
 * Adds nothing to IDESFireEV1, so an EV2 card offers the EV1 operations.
 */
package com.ralvelor.nfclib.desfire;

public interface IDESFireEV2 extends IDESFireEV1 {
}
