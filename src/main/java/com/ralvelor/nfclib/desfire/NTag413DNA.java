package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The card that DESFireFactory hands out under this name, on DESFire EV1's commands.
 */
class NTag413DNA extends DESFireEV1 implements INTag413DNA {
    NTag413DNA(CustomModules modules) {
        super(modules);
    }
}
