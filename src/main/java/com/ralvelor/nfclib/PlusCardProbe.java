/*
 * Classifies a contactless card as one of the Plus variants and security levels, or as unknown. It
 * first gathers three signals: the EV1 check from PlusFactory, an EV2 check on the card's version
 * data, and the IsoDep historical bytes. Only a card that passes one of them is probed further. An
 * empty command frame is then sent, and the first byte of the reply selects security level 3 or 0.
 * EV2 takes precedence over EV1 when naming the result, and this class itself sends at most two
 * empty frames per call.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.plus.IPlus;
import com.ralvelor.nfclib.plus.PlusFactory;

import java.util.Arrays;

final class PlusCardProbe extends CardDetectionBase
{
    /**
     * Historical-byte patterns that are accepted as a Plus card when neither version check
     * matched; they are filled in the static initializer.
     */
    private static final byte[] knownHistoryA;
    private static final byte[] knownHistoryB;
    private static final byte[] knownHistoryC;
    private static final byte[] knownHistoryD;
    
    @Override
    public final CardType detectCardType(final CustomModules customModules) throws NxpNfcLibException {
        final IsoDep isoDep = IsoDep.get(this.getTag());
        final boolean cardPlusEV1 = PlusFactory.getInstance().isCardPlusEV1(customModules);
        final byte[] historicalBytes = isoDep.getHistoricalBytes();
        final boolean plusEV2 = isPlusEV2(customModules);
        boolean looksLikePlus;
        // Historical bytes are compared only when both version checks fail and the card supplied
        // some. A card with neither version match and no historical bytes gets the status-byte
        // probe instead.
        if (cardPlusEV1 || plusEV2 || historicalBytes == null || historicalBytes.length <= 0) {
            if (!cardPlusEV1) {
                if (!plusEV2) {
                    looksLikePlus = hasStatusByte(customModules);
                }
                else {
                    looksLikePlus = false;
                }
            }
            else {
                looksLikePlus = false;
            }
        }
        else if (!Arrays.equals(historicalBytes, PlusCardProbe.knownHistoryB) && !Arrays.equals(historicalBytes, PlusCardProbe.knownHistoryA) && !Arrays.equals(historicalBytes, PlusCardProbe.knownHistoryC) && !Arrays.equals(historicalBytes, PlusCardProbe.knownHistoryD)) {
            return CardType.UnknownCard;
        }
        else {
            looksLikePlus = true;
        }
        if (!cardPlusEV1 && !plusEV2 && !looksLikePlus) {
            return CardType.UnknownCard;
        }
        // Reply byte 0x0B (11) means security level 3 and 0x0C (12) means security level 0. A null
        // or empty reply, or any other first byte, ends in UnknownCard.
        final byte[] apduExchange = customModules.getTransceive().apduExchange(new byte[0]);
        IPlus.SecurityLevel securityLevel;
        if (apduExchange == null || apduExchange.length <= 0) {
            securityLevel = IPlus.SecurityLevel.UNKNOWN;
        }
        else if (apduExchange[0] == 11) {
            securityLevel = IPlus.SecurityLevel.SL3;
        }
        else if (apduExchange[0] == 12) {
            securityLevel = IPlus.SecurityLevel.SL0;
        }
        else {
            securityLevel = IPlus.SecurityLevel.UNKNOWN;
        }
        switch (securityLevel) {
            case UNKNOWN:
            default:
                return CardType.UnknownCard;
            case SL3:
                // EV2 is checked before EV1, so a card that passes both checks is reported as the
                // EV2 type.
                if (plusEV2) {
                    return CardType.PlusEV2SL3;
                }
                if (cardPlusEV1) {
                    return CardType.PlusEV1SL3;
                }
                return CardType.PlusSL3;
            case SL0:
                if (plusEV2) {
                    return CardType.PlusEV2SL0;
                }
                if (!cardPlusEV1) {
                    return CardType.PlusSL0;
                }
                return CardType.PlusEV1SL0;
        }
    }
    
    /**
     * Sends an empty frame and accepts the card only if the reply has at least two bytes and its
     * first byte is 0x90, 0x09, 0x0B or 0x0C.
     */
    private static boolean hasStatusByte(final CustomModules customModules) {
        final byte[] apduExchange = customModules.getTransceive().apduExchange(new byte[0]);
        final boolean answered = apduExchange != null && apduExchange.length != 0 && apduExchange.length > 1;
        boolean known = false;
        if (answered) {
            final int status = apduExchange[0];
            known = status == -112 || status == 9 || status == 11 || status == 12;
        }
        return known;
    }
    
    /**
     * Any exception while reading or checking the version data counts as not EV2, so a card that
     * cannot answer the version query still goes on to the other checks.
     */
    private static boolean isPlusEV2(final CustomModules customModules) {
        boolean plusEV2 = true;
        try {
            final PlusFactory factory = PlusFactory.getInstance();
            if (!factory.isCardPlusEV2(factory.getVersion(customModules))) {
                plusEV2 = false;
            }
        }
        catch (Exception ex) {
            plusEV2 = false;
        }
        return plusEV2;
    }
    
    static {
        knownHistoryA = new byte[] {};
        knownHistoryB = new byte[] {};
        knownHistoryC = new byte[] {};
        knownHistoryD = new byte[] {};
    }
}
