/*
 * Adds nothing to IDESFireEV1, so a Light card offers the EV1 operations.
 */
package com.ralvelor.nfclib.desfire;

public interface IDESFireLight extends IDESFireEV1 {
}
