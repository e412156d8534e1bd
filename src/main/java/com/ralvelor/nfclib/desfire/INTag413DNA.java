/*
 * Adds only communication mode and file type choices to the IDESFireEV1 operations.
 */
package com.ralvelor.nfclib.desfire;

public interface INTag413DNA extends IDESFireEV1 {
    enum CommunicationMode {
        Plain, MACed, FULL
    }

    enum FileType {
        StandardData, UNKNOWN
    }
}
