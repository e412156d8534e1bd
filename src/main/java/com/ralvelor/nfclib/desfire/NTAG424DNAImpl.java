package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The card that DESFireFactory hands out under this name, on DESFire EV1's commands.
 */
class NTAG424DNAImpl extends DESFireEV1 implements INTAG424DNA {
    NTAG424DNAImpl(CustomModules modules) {
        super(modules);
    }
}
