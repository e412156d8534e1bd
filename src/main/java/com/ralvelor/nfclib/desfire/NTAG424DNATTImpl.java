package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The card that DESFireFactory hands out under this name, on DESFire EV1's commands.
 */
class NTAG424DNATTImpl extends DESFireEV1 implements INTAG424DNATT {
    NTAG424DNATTImpl(CustomModules modules) {
        super(modules);
    }
}
