/*
 * Immutable holder of a value file's number, limits, value and two access options, read back
 * through getters. The only check shown on it is ParameterValidator.validateSetValueConfigParams,
 * which rejects a null config or a lower limit above the upper.
 */
package com.ralvelor.nfclib.desfire;

/**
 * A value file's limits, value and access options for SetConfiguration.
 */
public class ValueFileConfigurationStructure {
    private final int fileNumber, lowerLimit, upperLimit, value;
    private final boolean freeAccessToGetValueCommand, limitedCreditCommand;

    /**
     * The constructor checks nothing, so any ints are accepted here and the limits are tested
     * later by the validator.
     */
    public ValueFileConfigurationStructure(int fileNumber, int lowerLimit, int upperLimit, int value,
            boolean freeAccessToGetValueCommand, boolean limitedCreditCommand) {
        this.fileNumber = fileNumber;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.value = value;
        this.freeAccessToGetValueCommand = freeAccessToGetValueCommand;
        this.limitedCreditCommand = limitedCreditCommand;
    }

    public int getFileNumber() {
        return fileNumber;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public int getValue() {
        return value;
    }

    public boolean isSetFreeAccessToGetValueCommand() {
        return freeAccessToGetValueCommand;
    }

    public boolean isEnableLimitedCreditCommand() {
        return limitedCreditCommand;
    }
}
