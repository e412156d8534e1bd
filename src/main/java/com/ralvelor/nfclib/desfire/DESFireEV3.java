package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The card that DESFireFactory hands out under this name, on DESFire EV1's commands.
 */
class DESFireEV3 extends DESFireEV2 implements IDESFireEV3 {
    DESFireEV3(CustomModules modules) {
        super(modules);
    }
}
