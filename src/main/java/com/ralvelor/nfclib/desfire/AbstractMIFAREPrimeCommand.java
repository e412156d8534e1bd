package com.ralvelor.nfclib.desfire;

/**
 * A MIFARE Prime command: the APDU it sends, its communication modes, and what it makes of the
 * answer.
 */
abstract class AbstractMIFAREPrimeCommand {
    abstract MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format);

    abstract void handleResponse(ResponseAPDU apdu);

    abstract boolean isAuthenticationRequired();

    abstract MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated);

    abstract MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated);

    abstract Object returnResponse();

    void setExecutionOver(boolean executionOver) {
    }
}
