/*
 * Reads a file from the card through MFPReadDataCommand, splitting the request into two commands
 * when it is too large for one frame. The frame limit depends on the session: 239 bytes when
 * authenticated and 247 bytes when not. A length of 0 also takes the two-command path. Both
 * methods use the same logic. One builds its commands from a file-settings object, and the other
 * from an explicit communication mode, access bytes and mode.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class NTAG424DNATTHelper {

    /**
     * These hold the per-frame limits, but the conditions below repeat 239 and 247 as literals, so
     * changing these fields alone does not move the split threshold.
     */
    private final int MAX_READ_LENGTH_WITH_AUTH = 239;
    private final int MAX_READ_LENGTH_WITHOUT_AUTH = 247;
    private static final String TAG = NTAG424DNATTHelper.class.getSimpleName();

    /**
     * The module argument is not used.
     */
    NTAG424DNATTHelper(CustomModules module) {
    }

    public byte[] readDataHelper(int fileNo, int length, int offset,
                                 NTAG424DNATTFileSettings settings) {
        // The singleton's authentication state picks both the threshold and the chunk sizes.
        boolean isAuthenticated = MFPSecureMessagingManager.getIns().isAuthenticated();

        byte[] readDataRespArr = null;
        if (isAuthenticated && (length > 239 || length == 0)) {
            byte[] readDataArr = null;
            int thresholdLength = MAX_READ_LENGTH_WITH_AUTH;
            // The loop always sends exactly two read commands and appends each reply to the bytes
            // gathered so far; the gathered array is still null on the first pass.
            for (int i = 0; i < 2; i++) {
                readDataArr = CustomModules.getUtility().append(readDataRespArr,
                        (byte[]) MIFAREPrimeCommandController.INS
                                .executeCommand(new MFPReadDataCommand((byte) fileNo,
                                        offset, thresholdLength, settings)));

                // The second chunk is the remainder: for length 300 while authenticated, it reads
                // 239 bytes at offset, then 61 at offset+239. For length 0 the second read is 16
                // bytes, so 255 in total.
                thresholdLength = length != 0? (length - MAX_READ_LENGTH_WITH_AUTH): 16;
                offset += MAX_READ_LENGTH_WITH_AUTH;
                readDataRespArr = readDataArr;
            }
        } else if (!isAuthenticated && (length > 247 || length == 0)) {
            byte[] readDataArr = null;
            int thresholdLength;
            thresholdLength = MAX_READ_LENGTH_WITHOUT_AUTH;
            for (int i = 0; i < 2; i++) {
                readDataArr = CustomModules.getUtility().append(readDataRespArr,
                        (byte[]) MIFAREPrimeCommandController.INS
                                .executeCommand(new MFPReadDataCommand((byte) fileNo,
                                        offset, thresholdLength, settings)));

                // Unauthenticated, the split is 247 plus the remainder; for length 0 it is 247
                // plus 8, again 255 in total.
                thresholdLength = length != 0? (length - MAX_READ_LENGTH_WITHOUT_AUTH): 8;
                offset +=MAX_READ_LENGTH_WITHOUT_AUTH;
                readDataRespArr = readDataArr;
            }
        } else {
            // For requests that fit in one frame, a single command is sent with the length and
            // offset unchanged.
            readDataRespArr = (byte[]) MIFAREPrimeCommandController.INS
                    .executeCommand(new MFPReadDataCommand(
                            (byte) fileNo, offset, length, settings));
        }
        return readDataRespArr;
    }

    /**
     * This mirrors readDataHelper, but each MFPReadDataCommand is built from the given mode and
     * access bytes instead of a settings object.
     */
    public byte[] readDataWithCommModeAndAccessRightsHelper(int fileNo,
                                                            int length, int offset, MFPCard.CommunicationMode mCommunicationMode,
                                                            byte readAccess, byte writeAccess, int mode) {
        boolean isAuthenticated = MFPSecureMessagingManager.getIns().isAuthenticated();

        int thresholdLength;
        byte[] readDataRespArr = null;

        if (isAuthenticated && (length > 239 || length == 0)) {
            byte[] readDataArr = null;
            thresholdLength = MAX_READ_LENGTH_WITH_AUTH;
            for (int i = 0; i < 2; i++) {
                readDataArr = CustomModules.getUtility()
                        .append(readDataRespArr,
                                (byte[]) MIFAREPrimeCommandController.INS
                                        .executeCommand(new MFPReadDataCommand(
                                                (byte) fileNo, offset, thresholdLength, mCommunicationMode,
                                                readAccess, writeAccess, mode)));


                // The chunk arithmetic is the same as in readDataHelper: the remainder, or 16
                // bytes when length is 0.
                thresholdLength = length != 0? (length - MAX_READ_LENGTH_WITH_AUTH): 16;
                offset += MAX_READ_LENGTH_WITH_AUTH;
                readDataRespArr = readDataArr;
            }
        } else if (!isAuthenticated && (length > 247 || length == 0)) {
            byte[] readDataArr = null;
            thresholdLength = MAX_READ_LENGTH_WITHOUT_AUTH;
            for (int i = 0; i < 2; i++) {
                readDataArr = CustomModules.getUtility().append(readDataRespArr,
                        (byte[]) MIFAREPrimeCommandController.INS
                                .executeCommand(new MFPReadDataCommand(
                                        (byte) fileNo, offset, thresholdLength, mCommunicationMode,
                                        readAccess, writeAccess, mode)));

                thresholdLength = length != 0? (length - MAX_READ_LENGTH_WITHOUT_AUTH): 8;
                offset += MAX_READ_LENGTH_WITHOUT_AUTH;
                readDataRespArr = readDataArr;
            }
        } else {
            // If the request fits in one frame, a single read is sent.
            readDataRespArr = (byte[]) MIFAREPrimeCommandController.INS
                    .executeCommand(new MFPReadDataCommand((byte) fileNo,
                            offset, length, mCommunicationMode, readAccess,
                            writeAccess, mode));
        }
        return readDataRespArr;
    }

}
