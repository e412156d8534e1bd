/*
 * Wraps one Android tag technology behind IReader: each call checks the technology's runtime type,
 * and an IOException becomes the library's unchecked NxpNfcLibException, so callers need to catch
 * only that one type. The static method of chooses the technology for a tapped tag, and
 * CustomModules builds its reader that way; MFClassic wraps its own MifareClassic directly.
 * getProtocolDetails reads the tag again through new NfcA and IsoDep views, so it works whichever
 * technology the reader holds.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * The IReader over one of Android's tag technologies.
 */
public class AndroidReader implements IReader {
    private final TagTechnology tech;

    public AndroidReader(TagTechnology tech) {
        this.tech = tech;
    }

    /**
     * The reader of a tapped tag: MIFARE Classic where the card answers as one (a Plus in SL1
     * too), else ISO-DEP where the card speaks it, else NFC-A.
     */
    static AndroidReader of(Tag tag) {
        MifareClassic classic = MifareClassic.get(tag);
        IsoDep isoDep = IsoDep.get(tag);
        // Order matters: a card that offers both MIFARE Classic and ISO-DEP gets the Classic view,
        // and NfcA is the last choice.
        return new AndroidReader(classic != null ? classic : isoDep != null ? isoDep : NfcA.get(tag));
    }

    @Override
    public void connect() {
        try {
            tech.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException("connect: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try {
            tech.close();
        } catch (IOException e) {
            throw new NxpNfcLibException("close: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isConnected() {
        return tech.isConnected();
    }

    @Override
    public void setTimeout(long timeout) {
        // A technology that is none of the three keeps its own timeout; the long is narrowed to
        // int by the cast.
        if (tech instanceof IsoDep)
            ((IsoDep) tech).setTimeout((int) timeout);
        else if (tech instanceof NfcA)
            ((NfcA) tech).setTimeout((int) timeout);
        else if (tech instanceof MifareClassic)
            ((MifareClassic) tech).setTimeout((int) timeout);
    }

    @Override
    public byte[] transceive(byte[] data) {
        try {
            if (tech instanceof IsoDep)
                return ((IsoDep) tech).transceive(data);
            if (tech instanceof MifareClassic)
                return ((MifareClassic) tech).transceive(data);
            // The NfcA cast holds for every reader that of builds, because of picks NfcA when
            // neither Classic nor ISO-DEP is offered.
            return ((NfcA) tech).transceive(data);
        } catch (IOException e) {
            throw new NxpNfcLibException("transceive: " + e.getMessage(), e);
        }
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        Tag tag = tech.getTag();
        ProtocolDetails details = new ProtocolDetails();
        details.uid = tag.getId();
        NfcA nfcA = NfcA.get(tag);
        // ATQA, SAK and maximum length come only from NFC-A; without it they stay null, 0 and 0.
        if (nfcA != null) {
            details.atqa = nfcA.getAtqa();
            details.sak = nfcA.getSak();
            details.maxTransceiveLength = nfcA.getMaxTransceiveLength();
        }
        IsoDep isoDep = IsoDep.get(tag);
        // historicalBytes stays null for a tag without ISO-DEP.
        if (isoDep != null)
            details.historicalBytes = isoDep.getHistoricalBytes();
        return details;
    }
}
