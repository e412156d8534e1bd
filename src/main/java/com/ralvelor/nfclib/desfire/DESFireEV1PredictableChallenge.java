package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The card that DESFireFactory hands out under this name, on DESFire EV1's commands.
 */
class DESFireEV1PredictableChallenge extends DESFireEV1 implements IDESFireEV1PredictableChallenge {
    DESFireEV1PredictableChallenge(CustomModules modules) {
        super(modules);
    }
}
