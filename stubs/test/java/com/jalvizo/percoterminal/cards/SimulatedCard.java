// The NFC card stand-in: a simulated card behind Android's own android.nfc.Tag. The tag is built
// with Tag's hidden constructor around this INfcTag, which answers each command that Android's tag
// technologies send from the card's memory and keys; a null answer is the card's failure.
package com.jalvizo.percoterminal.cards;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

public abstract class SimulatedCard extends INfcTag.Default {
    public static final int NFC_A = 1, ISO_DEP = 3, NFC_V = 5, MIFARE_CLASSIC = 8;
    protected final byte[] uid;

    protected SimulatedCard(byte[] uid) {
        this.uid = uid;
    }

    /** The card's answer to a command, or null when it fails it. */
    protected abstract byte[] answer(byte[] command);

    /** The technologies that the card offers, with the extras of each. */
    protected abstract int[] techs();

    protected abstract Bundle[] extras();

    public Tag tag() {
        return new Tag(uid, techs(), extras(), 1, 1L, this);
    }

    protected static Bundle nfcA(short sak, byte[] atqa) {
        Bundle bundle = new Bundle();
        bundle.putShort("sak", sak);
        bundle.putByteArray("atqa", atqa);
        return bundle;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        byte[] response = answer(data);
        return new TransceiveResult(response == null ? TransceiveResult.RESULT_FAILURE : TransceiveResult.RESULT_SUCCESS,
                response);
    }

    @Override
    public int connect(int handle, int technology) {
        return 0;
    }

    @Override
    public int reconnect(int handle) {
        return 0;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public int getTimeout(int technology) {
        return 1000;
    }
}
