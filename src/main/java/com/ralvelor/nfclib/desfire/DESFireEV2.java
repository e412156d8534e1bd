package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The card that DESFireFactory hands out under this name, on DESFire EV1's commands.
 */
class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {
    DESFireEV2(CustomModules modules) {
        super(modules);
    }
}
