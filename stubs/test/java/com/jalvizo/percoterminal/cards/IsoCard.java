// The NFC card stand-in's ISO 14443-4 card: it answers SELECT by name (00 A4 04 00) with 90 00 for
// the application names it holds and 6A 82 (not found) for others; other commands get 6D 00.
package com.jalvizo.percoterminal.cards;

import android.os.Bundle;

import java.util.Arrays;

public class IsoCard extends SimulatedCard {
    private final byte[][] applications;

    public IsoCard(byte[] uid, byte[]... applications) {
        super(uid);
        this.applications = applications;
    }

    @Override
    protected byte[] answer(byte[] command) {
        if (command.length > 5 && command[1] == (byte) 0xA4 && command[2] == 0x04) {
            byte[] name = Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF));
            for (byte[] application : applications)
                if (Arrays.equals(application, name))
                    return new byte[] { (byte) 0x90, 0x00 };
            return new byte[] { 0x6A, (byte) 0x82 };
        }
        return new byte[] { 0x6D, 0x00 };
    }

    @Override
    protected int[] techs() {
        return new int[] { NFC_A, ISO_DEP };
    }

    @Override
    protected Bundle[] extras() {
        return new Bundle[] { nfcA((short) 0x20, new byte[] { 0x44, 0x03 }), new Bundle() };
    }
}
