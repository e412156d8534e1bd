/*
 * Adds nothing to IDESFireEV1, so the tag offers the EV1 operations.
 */
package com.ralvelor.nfclib.desfire;

public interface INTAG424DNA extends IDESFireEV1 {
}
