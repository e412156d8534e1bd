/*
 * Takes one command APDU and gives back the response APDU for it.
 */
package com.ralvelor.nfclib.desfire;

interface IMIFAREPrimeAPDUHandler {
    ResponseAPDU transceive(CommandAPDU apdu);
}
