/*
 * Holds one NTAG 413 DNA file's settings. The four access bytes, the SDM flag and the
 * communication mode are fixed when getInstance builds the object. The file type, size, mirror
 * offsets, mirroring flags and SDM key bytes start at their Java defaults (null, 0 or false) and
 * are filled in afterwards through package-private setters. Code inside the package writes these
 * values, and code outside it can only read them through the public getters.
 */
package com.ralvelor.nfclib.desfire;

/**
 * An NTAG 413 DNA file's settings, as GetFileSettings gives them: access rights, communication
 * mode and the secure dynamic messaging (SDM) options with their mirror offsets.
 */
public class NTag413DNAFileSettings {
    private final boolean sdmEnabled;
    private final byte readAccess, writeAccess, readWriteAccess, changeAccess;
    private final INTag413DNA.CommunicationMode communicationMode;
    private INTag413DNA.FileType fileType;
    /**
     * An offset that was never set reads as 0, which is also a valid offset, so the value alone
     * cannot show whether a setter was called.
     */
    private int fileSize, macOffset, macInputOffset, nfcCtrOffset, uidOffset;
    private boolean piccDataMirroring, vcUIDMirroring, readNfcCounter;
    private byte sdmCounterReadWithKey, sdmFileReadWithKey;

    private NTag413DNAFileSettings(boolean sdmEnabled, byte readAccess, byte writeAccess, byte readWriteAccess,
            byte changeAccess, INTag413DNA.CommunicationMode communicationMode) {
        this.sdmEnabled = sdmEnabled;
        this.readAccess = readAccess;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readWriteAccess;
        this.changeAccess = changeAccess;
        this.communicationMode = communicationMode;
    }

    /**
     * Instances are made only through this method, because the constructor is private.
     */
    static NTag413DNAFileSettings getInstance(boolean sdmEnabled, byte readAccess, byte writeAccess,
            byte readWriteAccess, byte changeAccess, INTag413DNA.CommunicationMode communicationMode) {
        return new NTag413DNAFileSettings(sdmEnabled, readAccess, writeAccess, readWriteAccess, changeAccess,
                communicationMode);
    }

    public byte getReadAccess() {
        return readAccess;
    }

    public byte getWriteAccess() {
        return writeAccess;
    }

    public INTag413DNA.CommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    public INTag413DNA.FileType getFileType() {
        return fileType;
    }

    /**
     * Setters are package-private, so only code in this package can fill in the settings after
     * construction.
     */
    void setFileType(INTag413DNA.FileType fileType) {
        this.fileType = fileType;
    }

    public int getFileSize() {
        return fileSize;
    }

    void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getMacOffset() {
        return macOffset;
    }

    void setMacOffset(int macOffset) {
        this.macOffset = macOffset;
    }

    public int getMacInputOffset() {
        return macInputOffset;
    }

    void setMacInputOffset(int macInputOffset) {
        this.macInputOffset = macInputOffset;
    }

    public int getNfcCtrOffset() {
        return nfcCtrOffset;
    }

    void setNfcCtrOffset(int nfcCtrOffset) {
        this.nfcCtrOffset = nfcCtrOffset;
    }

    public int getUIDOffset() {
        return uidOffset;
    }

    void setUIDOffset(int uidOffset) {
        this.uidOffset = uidOffset;
    }

    public boolean isPICCDataMirroringEnable() {
        return piccDataMirroring;
    }

    /**
     * The flag takes whatever boolean is passed, so calling this with false clears mirroring
     * despite the method's name.
     */
    void enablePICCDataMirroring(boolean piccDataMirroring) {
        this.piccDataMirroring = piccDataMirroring;
    }

    public boolean isEnableVCUIDMirroring() {
        return vcUIDMirroring;
    }

    void enableVCUIDMirroring(boolean vcUIDMirroring) {
        this.vcUIDMirroring = vcUIDMirroring;
    }

    public boolean isEnableReadNfcCounter() {
        return readNfcCounter;
    }

    void enableReadNfcCounter(boolean readNfcCounter) {
        this.readNfcCounter = readNfcCounter;
    }

    void enableSDMCounterReadWithKey(byte key) {
        this.sdmCounterReadWithKey = key;
    }

    /**
     * Returns the key byte stored by enableSDMFileReadWithKey, or 0 if that setter was never
     * called.
     */
    public byte getEnableSDMFileReadWithKey() {
        return sdmFileReadWithKey;
    }

    void enableSDMFileReadWithKey(byte key) {
        this.sdmFileReadWithKey = key;
    }
}
