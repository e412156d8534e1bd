/*
 * Holds the old and new numbers of up to two files and their new ISO identifiers. Each value is
 * fixed at construction, and each getter returns the value as stored.
 */
package com.ralvelor.nfclib.desfire;

/**
 * One or two files to renumber, each with an optional new ISO file identifier; a second new
 * number of -1 means no second file.
 */
public class FileRenamingConfigurationStructure {
    private final byte firstFileOldNumber, firstFileNewNumber;
    private final byte[] firstFileNewID;
    private final byte secondFileOldNumber;
    /**
     * Kept as an int so that the -1 marker stays distinct from every byte file number.
     */
    private final int secondFileNewNumber;
    private final byte[] secondFileNewID;

    public FileRenamingConfigurationStructure(byte firstFileOldNumber, byte firstFileNewNumber, byte[] firstFileNewID,
            byte secondFileOldNumber, int secondFileNewNumber, byte[] secondFileNewID) {
        this.firstFileOldNumber = firstFileOldNumber;
        this.firstFileNewNumber = firstFileNewNumber;
        // Both identifier arrays are kept and returned by reference, so later changes by the
        // caller show through the getters.
        this.firstFileNewID = firstFileNewID;
        this.secondFileOldNumber = secondFileOldNumber;
        this.secondFileNewNumber = secondFileNewNumber;
        this.secondFileNewID = secondFileNewID;
    }

    public byte getFirstFileOldNumber() {
        return firstFileOldNumber;
    }

    public byte getFirstFileNewNumber() {
        return firstFileNewNumber;
    }

    public byte[] getFirstFileNewID() {
        return firstFileNewID;
    }

    public byte getSecondFileOldNumber() {
        return secondFileOldNumber;
    }

    /**
     * The cast turns -1 into (byte) 0xFF, the same byte that 255 gives.
     */
    public byte getSecondFileNewNumber() {
        return (byte) secondFileNewNumber;
    }

    public byte[] getSecondFileNewID() {
        return secondFileNewID;
    }
}
