/*
 * Builds the CreateFile settings bytes for DESFire EV1 files. settingsBytes packs a communication
 * mode and four access-right nibbles into three bytes. RecordFileSettings.toByteArray and
 * EV3FileSettings both reuse it, so every file type shares one encoding of the option byte and the
 * access rights.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * DESFire EV1 file settings, as CreateFile sends them after the file number.
 */
public class DESFireFile {

    static byte[] settingsBytes(IDESFireEV1.CommunicationType commSett, byte read, byte write, byte readWrite,
            byte change) {
        // Enciphered gives 0x03 and MACed gives 0x01. Plain, and any other value, gives 0x00.
        byte option = (byte) (commSett == IDESFireEV1.CommunicationType.Enciphered ? 0x03
                : commSett == IDESFireEV1.CommunicationType.MACed ? 0x01 : 0x00);
        // Only the low nibble of each right survives: the shifted high bits fall off in the byte
        // cast, and change is masked. For example, MACed with readWrite 0xE, change 0x0, read 0x1
        // and write 0x2 gives {0x01, 0xE0, 0x12}.
        return new byte[] { option, (byte) ((readWrite << 4) | (change & 0x0F)), (byte) ((read << 4) | (write & 0x0F)) };
    }

    public static class RecordFileSettings {
        final IDESFireEV1.CommunicationType commSett;
        final byte readAccess, writeAccess, readWriteAccess, changeAccess;
        final int recordSize, maxNumberOfRecords;

        public RecordFileSettings(IDESFireEV1.CommunicationType commSett, byte readAccess, byte writeAccess,
                byte readWriteAccess, byte changeAccess, int recordSize, int maxNumberOfRecords) {
            this.commSett = commSett;
            this.readAccess = readAccess;
            this.writeAccess = writeAccess;
            this.readWriteAccess = readWriteAccess;
            this.changeAccess = changeAccess;
            this.recordSize = recordSize;
            this.maxNumberOfRecords = maxNumberOfRecords;
        }

        public static byte[] toByteArray(RecordFileSettings decl) {
            // Appends to the three settings bytes the record size and then the maximum record
            // count, each converted by intToBytes with a width of 3.
            return CustomModules.getUtility().append(
                    settingsBytes(decl.commSett, decl.readAccess, decl.writeAccess, decl.readWriteAccess,
                            decl.changeAccess),
                    CustomModules.getUtility().intToBytes(decl.recordSize, 3),
                    CustomModules.getUtility().intToBytes(decl.maxNumberOfRecords, 3));
        }
    }
}
