package com.ralvelor.nfclib;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * The library instance that the app holds: it tells the family of each tapped card and keeps the
 * modules built for that card.
 */
public class NxpNfcLib {
    private static NxpNfcLib instance;
    private CustomModules customModules;

    public static NxpNfcLib getInstance() {
        if (instance == null)
            instance = new NxpNfcLib();
        return instance;
    }

    /**
     * Builds the modules for the tag of the intent and names its card type from its technologies,
     * its SAK and the library's detectors. A tag without NFC-A is unknown.
     */
    public CardType getCardType(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null || NfcA.get(tag) == null)
            return CardType.UnknownCard;
        customModules = new CustomModules(tag);
        // throws CloneDetectedException for a card it takes for a clone
        CardType type = new CardTypeDetector().on(tag).detectCardType(customModules);
        if (type != CardType.UnknownCard)
            return type;
        boolean isoDep = IsoDep.get(tag) != null;
        if (MifareClassic.get(tag) != null)
            // a Plus in SL1 answers as a Classic card and also offers ISO-DEP (SAK bit 0x20)
            return isoDep ? CardType.PlusSL1 : CardType.MIFAREClassic;
        MifareUltralight ultralight = MifareUltralight.get(tag);
        if (ultralight != null) {
            if (ultralight.getType() == MifareUltralight.TYPE_ULTRALIGHT_C)
                return CardType.UltralightC;
            // an EV1 answers GET_VERSION; storage size 0x0B is the MF0UL11
            try {
                byte[] version = customModules.getTransceive().apduExchange(new byte[] { 0x60 });
                return version.length == 8 && version[6] == 0x0B ? CardType.UltralightEV1_11 : CardType.Ultralight;
            } catch (NxpNfcLibException e) {
                return CardType.Ultralight;
            } finally {
                customModules.getReader().close();
            }
        }
        if (!isoDep)
            return CardType.UnknownCard;
        try {
            type = new PlusCardProbe().on(tag).detectCardType(customModules);
            if (type == CardType.UnknownCard && DESFireFactory.getInstance().isCardDESFireEV1(customModules))
                type = CardType.DESFireEV1;
            return type;
        } finally {
            customModules.getReader().close();
        }
    }

    public CustomModules getCustomModules() {
        return customModules;
    }
}
