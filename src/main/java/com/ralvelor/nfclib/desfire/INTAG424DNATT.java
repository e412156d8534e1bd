/*
 * Adds nothing to INTAG424DNA and carries exactly its operations.
 */
package com.ralvelor.nfclib.desfire;

public interface INTAG424DNATT extends INTAG424DNA {
}
