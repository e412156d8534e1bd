/*
 * ICODE operations, each with an overload taking an extra mode byte.
 */
package com.ralvelor.nfclib.icode;

interface IICodeCommon {
    byte[] getRandomNumber();

    byte[] getRandomNumber(byte mode);

    byte[] passwordProtectEas();

    byte[] passwordProtectEas(byte mode);
}
