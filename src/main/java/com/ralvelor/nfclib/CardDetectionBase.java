package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * A detector that looks at the tapped tag and names its card type, or UnknownCard.
 */
abstract class CardDetectionBase {
    private Tag tag;

    CardDetectionBase on(Tag tag) {
        this.tag = tag;
        return this;
    }

    Tag getTag() {
        return tag;
    }

    Tag getReader() {
        return tag;
    }

    public abstract CardType detectCardType(CustomModules customModules) throws NxpNfcLibException;
}
