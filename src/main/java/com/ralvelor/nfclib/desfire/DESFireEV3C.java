package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The card that DESFireFactory hands out under this name, on DESFire EV1's commands.
 */
class DESFireEV3C extends DESFireEV3 implements IDESFireEV3C {
    DESFireEV3C(CustomModules modules) {
        super(modules);
    }
}
