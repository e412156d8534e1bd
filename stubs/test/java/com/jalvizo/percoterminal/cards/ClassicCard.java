// The NFC card stand-in's MIFARE Classic family (ID 64 = Mini, 1K, 4K): blocks in memory, each
// sector's key A and key B in its trailer (bytes 0-5 and 10-15). AUTH (0x60 key A, 0x61 key B)
// succeeds when the key matches the trailer of the block's sector; READ (0x30) answers the 16 bytes
// of a block in the authenticated sector. Any other command, or a wrong key, fails.
// A MIFARE Plus in SL1 (2K and SE 1K with 64 blocks, 4K with 256) answers the same and also offers
// ISO-DEP: SAK bit 0x20 set, no historical bytes. Its AES first authentication (0x70, 0x72, on key
// numbers such as 0x9004) is the Plus SL3 stand-in's.
package com.jalvizo.percoterminal.cards;

import android.os.Bundle;

import java.util.Arrays;

public class ClassicCard extends SimulatedCard {
    private final byte[][] blocks;
    private final short sak;
    private final boolean plus;
    private int authenticatedSector = -1;
    public final PlusCard aesSide;

    /** blockCount: 20 (ID 64), 64 (1K) or 256 (4K); every sector gets the two keys. */
    public ClassicCard(byte[] uid, int blockCount, byte[] keyA, byte[] keyB, boolean plus) {
        super(uid);
        this.plus = plus;
        aesSide = plus ? new PlusCard(uid, 0x18, 3) : null;
        blocks = new byte[blockCount][16];
        sak = (short) ((blockCount == 20 ? 0x09 : blockCount == 256 ? 0x18 : 0x08) | (plus ? 0x20 : 0));
        for (int block = 0; block < blockCount; block++) {
            if (block == trailer(sector(block))) {
                System.arraycopy(keyA, 0, blocks[block], 0, 6);
                blocks[block][6] = (byte) 0xFF;
                blocks[block][7] = 0x07;
                blocks[block][8] = (byte) 0x80;
                System.arraycopy(keyB, 0, blocks[block], 10, 6);
            }
        }
        System.arraycopy(uid, 0, blocks[0], 0, uid.length);
    }

    public void write(int block, byte[] data) {
        System.arraycopy(data, 0, blocks[block], 0, Math.min(16, data.length));
    }

    private static int sector(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    private static int trailer(int sector) {
        return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
    }

    @Override
    protected byte[] answer(byte[] command) {
        int code = command[0] & 0xFF;
        if (plus && (code == 0x70 || code == 0x72))
            return aesSide.answer(command);
        if ((code == 0x60 || code == 0x61) && command.length == 12) {
            int block = command[1] & 0xFF;
            if (block >= blocks.length || !Arrays.equals(Arrays.copyOfRange(command, 2, 6), Arrays.copyOf(uid, 4)))
                return null;
            byte[] trailer = blocks[trailer(sector(block))];
            int keyAt = code == 0x60 ? 0 : 10;
            authenticatedSector = Arrays.equals(Arrays.copyOfRange(command, 6, 12),
                    Arrays.copyOfRange(trailer, keyAt, keyAt + 6)) ? sector(block) : -1;
            return authenticatedSector >= 0 ? new byte[0] : null;
        }
        if (code == 0x30 && command.length == 2) {
            int block = command[1] & 0xFF;
            if (block >= blocks.length || sector(block) != authenticatedSector)
                return null;
            return blocks[block].clone();
        }
        return null;
    }

    @Override
    protected int[] techs() {
        return plus ? new int[] { NFC_A, MIFARE_CLASSIC, ISO_DEP } : new int[] { NFC_A, MIFARE_CLASSIC };
    }

    @Override
    protected Bundle[] extras() {
        Bundle nfcA = nfcA(sak, new byte[] { 0x04, 0x00 });
        return plus ? new Bundle[] { nfcA, new Bundle(), new Bundle() } : new Bundle[] { nfcA, new Bundle() };
    }
}
