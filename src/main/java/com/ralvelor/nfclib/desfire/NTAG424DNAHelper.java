/*
 * Reads a file through MIFAREPrimeCommandController.INS with MFPReadDataCommand and splits long
 * reads into two commands. The chunk size depends on whether MFPSecureMessagingManager reports an
 * authenticated session: 239 bytes if so, 247 if not. Chunk results are joined with the utility
 * append in read order. Both methods follow this same plan; the second also passes a communication
 * mode, access-right bytes and a key on to each read command.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class NTAG424DNAHelper {
    private static final String TAG = NTAG424DNAHelper.class.getSimpleName();

    /**
     * The authenticated limit is 8 bytes lower than the unauthenticated one; a length of 0 under
     * either limit still reads 255 bytes in total.
     */
    private final int MAX_READ_LENGTH_WITH_AUTH = 239;
    private final int MAX_READ_LENGTH_WITHOUT_AUTH = 247;

    /**
     * The argument is not stored; modules are reached through the static CustomModules.getUtility
     * instead.
     */
    NTAG424DNAHelper(CustomModules sCustomModules) {
    }

    public byte[] readDataHelper(int fileId, int length, int offset, MFPDESFireFile.FileSettings settings) {
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        byte[] appended = null;
        // A length above the limit, or 0 for the whole file, takes the two-command path; for
        // example 300 bytes when authenticated reads 239 at offset and then 61 at offset + 239.
        if (authenticated && (length > MAX_READ_LENGTH_WITH_AUTH || length == 0)) {
            int chunkLength = MAX_READ_LENGTH_WITH_AUTH;
            for (int chunk = 0; chunk < 2; ++chunk) {
                // appended starts as null and is passed into the first append, so the first
                // chunk's bytes come out first.
                appended = CustomModules.getUtility().append(
                                new byte[][]{
                                      appended,
                                      (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileId, offset, chunkLength, settings))
                });
                // length 0 reads the whole file; the second chunk then covers the last 16 bytes
                chunkLength = length != 0 ? length - MAX_READ_LENGTH_WITH_AUTH : 16;
                // Advances the local offset by a full chunk, so the second read starts right after
                // the first.
                offset += MAX_READ_LENGTH_WITH_AUTH;
            }
        } else if (!authenticated && (length > MAX_READ_LENGTH_WITHOUT_AUTH || length == 0)) {
            int chunkLength = MAX_READ_LENGTH_WITHOUT_AUTH;
            for (int chunk = 0; chunk < 2; ++chunk) {
                appended = CustomModules.getUtility().append(
                                new byte[][]{
                                      appended,
                                      (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileId, offset, chunkLength, settings))
                });
                // length 0 reads the whole file; the second chunk then covers the last 8 bytes
                chunkLength = length != 0 ? length - MAX_READ_LENGTH_WITHOUT_AUTH : 8;
                offset += MAX_READ_LENGTH_WITHOUT_AUTH;
            }
        } else {
            // A length within the limit is read with one command, and its result is returned
            // directly.
            appended = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileId, offset, length, settings));
        }
        return appended;
    }

    public byte[] readDataWithCommModeAndAccessRightsHelper(int fileId, int length, int offset, MFPCard.CommunicationMode commMode, byte writeAccessRight, byte readAndWriteAccessRights, int key) {
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        byte[] appended = null;
        // Same split as readDataHelper, with the caller's communication mode, access rights and
        // key passed to every chunk instead of the file settings.
        if (authenticated && (length > MAX_READ_LENGTH_WITH_AUTH || length == 0)) {
            int chunkLength = MAX_READ_LENGTH_WITH_AUTH;
            for (int chunk = 0; chunk < 2; ++chunk) {
                appended = CustomModules.getUtility().append(
                                new byte[][]{
                                      appended,
                                (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileId, offset, chunkLength, commMode, writeAccessRight, readAndWriteAccessRights, key))
                });
                chunkLength = length != 0 ? length - MAX_READ_LENGTH_WITH_AUTH : 16;
                offset += MAX_READ_LENGTH_WITH_AUTH;
            }
        } else if (!authenticated && (length > MAX_READ_LENGTH_WITHOUT_AUTH || length == 0)) {
            int chunkLength = MAX_READ_LENGTH_WITHOUT_AUTH;
            for (int chunk = 0; chunk < 2; ++chunk) {
                appended = CustomModules.getUtility().append(
                                new byte[][]{
                                      appended,
                                (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileId, offset, chunkLength, commMode, writeAccessRight, readAndWriteAccessRights, key))
                });
                chunkLength = length != 0 ? length - MAX_READ_LENGTH_WITHOUT_AUTH : 8;
                offset += MAX_READ_LENGTH_WITHOUT_AUTH;
            }
        } else {
            // One command covers lengths within the current limit; its byte array is returned as
            // is.
            appended = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileId, offset, length, commMode, writeAccessRight, readAndWriteAccessRights, key));
        }
        return appended;
    }
}
