package com.ralvelor.nfclib.desfire;

/**
 * DESFire EV3 files: their types and the settings bytes that CreateFile sends after the file
 * number.
 */
public class DESFireEV3File {

    public enum EV3FileType {
        DataStandard, DataBackup, Value, RecordLinear, RecordCyclic, TransactionMac
    }

    public abstract static class EV3FileSettings {
        final EV3FileType fileType;
        final IDESFireEV1.CommunicationType commSett;
        final byte fileNo;
        final byte readAccess;
        final byte writeAccess;
        final byte changeAccess;

        EV3FileSettings(EV3FileType fileType, IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess,
                byte writeAccess, byte changeAccess) {
            this.fileType = fileType;
            this.commSett = commSett;
            this.fileNo = fileNo;
            this.readAccess = readAccess;
            this.writeAccess = writeAccess;
            this.changeAccess = changeAccess;
        }

        /**
         * The file option (communication mode: 0 plain, 1 MACed, 3 enciphered) and the two access
         * rights bytes, least significant first: read-write (given by the write access) and change,
         * then read and write.
         */
        public static byte[] toByteArray(EV3FileSettings decl) {
            return DESFireFile.settingsBytes(decl.commSett, decl.readAccess, decl.writeAccess, decl.writeAccess,
                    decl.changeAccess);
        }
    }
}
