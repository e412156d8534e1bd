/*
 * Static guards that throw UsageException before a SetConfiguration payload is built from bad
 * arguments.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Checks the arguments of MFPSetConfigDataHelper's generators.
 */
class ParameterValidator {
    static void validateSetFailedAuthenticationParams(boolean signatureSupport, int failedAuthentication,
            int permanentLock) {
        // Only negative counters are rejected, so zero passes.
        if (failedAuthentication < 0 || permanentLock < 0)
            throw new UsageException("Counters can't be negative");
    }

    static void validateSetValueConfigParams(ValueFileConfigurationStructure config) {
        // A null config and reversed limits both throw with the same message; equal limits pass,
        // for example 5 and 5.
        if (config == null || config.getLowerLimit() > config.getUpperLimit())
            throw new UsageException("The lower limit is above the upper limit");
    }

    static void validateFileRenamingConfiguration(FileRenamingConfigurationStructure config) {
        if (config == null)
            throw new UsageException("No renaming configuration");
    }
}
