/*
 * Builds a ReadData request and keeps the data from the answer. The file's communication mode
 * decides whether authentication is needed and how the response is protected, while the request
 * itself always goes plain. The data becomes available through returnResponse only after
 * handleResponse has accepted a success status.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * ReadData (0xAD): file number, offset and length of three bytes each, least significant first.
 */
class MFPReadDataCommand extends AbstractMIFAREPrimeCommand {
    private final byte fileNo;
    private final int offset;
    private final int length;
    private final MFPCard.CommunicationMode commMode;
    private byte[] responseData;

    MFPReadDataCommand(byte fileNo, int offset, int length, MFPDESFireFile.FileSettings settings) {
        this(fileNo, offset, length, settings.getCommunicationMode());
    }

    MFPReadDataCommand(byte fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte writeAccessRight,
            byte readAndWriteAccessRights, int key) {
        this(fileNo, offset, length, commMode);
    }

    private MFPReadDataCommand(byte fileNo, int offset, int length, MFPCard.CommunicationMode commMode) {
        this.fileNo = fileNo;
        this.offset = offset;
        this.length = length;
        this.commMode = commMode;
    }

    @Override
    MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        // CLA 0x90 wraps the native instruction 0xAD, with P1 and P2 zero.
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0xAD, (byte) 0, (byte) 0);
        // Seven header bytes: one for the file number and three each for offset and length. With
        // the Lc byte and Le, MIFAREPrimeAPDU sends 13 bytes in all.
        apdu.setCommandHeader(CustomModules.getUtility().append(new byte[] { fileNo },
                CustomModules.getUtility().intToBytes(offset, 3), CustomModules.getUtility().intToBytes(length, 3)));
        return apdu;
    }

    @Override
    void handleResponse(ResponseAPDU apdu) {
        // A status other than 9100 or 9000 throws PICCException before the data is stored or
        // execution is marked over.
        Error.checkForISO7816Error(apdu.getResponseCode());
        responseData = apdu.getResponseData();
        setExecutionOver(true);
    }

    @Override
    boolean isAuthenticationRequired() {
        // Any non-Plain file mode needs an authenticated session.
        return commMode != MFPCard.CommunicationMode.Plain;
    }

    @Override
    MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
        // The request carries no file data, so it is sent plain in every mode.
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
        return commMode;
    }

    @Override
    Object returnResponse() {
        // Null until handleResponse has accepted a response.
        return responseData;
    }
}
