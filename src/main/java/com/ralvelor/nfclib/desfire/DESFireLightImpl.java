package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The card that DESFireFactory hands out under this name, on DESFire EV1's commands.
 */
class DESFireLightImpl extends DESFireEV1 implements IDESFireLight {
    DESFireLightImpl(CustomModules modules) {
        super(modules);
    }
}
