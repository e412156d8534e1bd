// The NFC card stand-in's vicinity tag: an NFC-V (ISO 15693) tag that no card family of the
// terminal knows. It answers no command.
package com.jalvizo.percoterminal.cards;

import android.os.Bundle;

public class VicinityTag extends SimulatedCard {
    public VicinityTag(byte[] uid) {
        super(uid);
    }

    @Override
    protected byte[] answer(byte[] command) {
        return null;
    }

    @Override
    protected int[] techs() {
        return new int[] { NFC_V };
    }

    @Override
    protected Bundle[] extras() {
        Bundle bundle = new Bundle();
        bundle.putByte("respflags", (byte) 0);
        bundle.putByte("dsfid", (byte) 0);
        return new Bundle[] { bundle };
    }
}
