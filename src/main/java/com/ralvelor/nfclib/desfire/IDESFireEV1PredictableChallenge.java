/*
 * Adds nothing to IDESFireEV1; it serves only as a distinct card type.
 */
package com.ralvelor.nfclib.desfire;

public interface IDESFireEV1PredictableChallenge extends IDESFireEV1 {
}
