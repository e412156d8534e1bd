package com.ralvelor.nfclib.desfire;

/**
 * Runs a MIFARE Prime command in plain mode through the APDU handler.
 */
enum MIFAREPrimeCommandController {
    INS;

    Object executeCommand(AbstractMIFAREPrimeCommand command) {
        MIFAREPrimeAPDU apdu = command.generateAPDU(MFPCard.APDUFormat.ISO);
        command.handleResponse(MIFAREPrimeAPDUHandler.INS.transceive(apdu));
        return command.returnResponse();
    }
}
