// The NFC card stand-in's ISO 14443-4 card: it answers SELECT by name (00 A4 04 00) with 90 00 for
// the application names it holds and 6A 82 (not found) for others. Given a version (28 bytes), it
// answers the native GET_VERSION (0x60, then 0xAF twice) in three parts, as a DESFire does, and
// shows its historical bytes. Other commands get 6D 00.
package com.jalvizo.percoterminal.cards;

import android.os.Bundle;

import java.util.Arrays;

public class IsoCard extends SimulatedCard {
    private final byte[][] applications;
    private byte[] version, historicalBytes;
    private int versionPart = -1;

    public IsoCard(byte[] uid, byte[]... applications) {
        super(uid);
        this.applications = applications;
    }

    public IsoCard withVersion(byte[] version, byte[] historicalBytes) {
        this.version = version;
        this.historicalBytes = historicalBytes;
        return this;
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
        if (version != null && command.length == 1 && (command[0] == 0x60 || (command[0] == (byte) 0xAF && versionPart > 0))) {
            versionPart = command[0] == 0x60 ? 0 : versionPart;
            int from = versionPart * 7, to = versionPart == 2 ? 28 : from + 7;
            byte[] part = new byte[to - from + 1];
            part[0] = versionPart == 2 ? 0x00 : (byte) 0xAF;
            System.arraycopy(version, from, part, 1, to - from);
            versionPart = versionPart == 2 ? -1 : versionPart + 1;
            return part;
        }
        return new byte[] { 0x6D, 0x00 };
    }

    @Override
    protected int[] techs() {
        return new int[] { NFC_A, ISO_DEP };
    }

    @Override
    protected Bundle[] extras() {
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", historicalBytes);
        return new Bundle[] { nfcA((short) 0x20, new byte[] { 0x44, 0x03 }), isoDep };
    }
}
