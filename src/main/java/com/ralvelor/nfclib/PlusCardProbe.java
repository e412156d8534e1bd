package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.plus.IPlus;
import com.ralvelor.nfclib.plus.PlusFactory;

import java.util.Arrays;

final class PlusCardProbe extends CardDetectionBase
{
    private static final byte[] knownHistoryA;
    private static final byte[] knownHistoryB;
    private static final byte[] knownHistoryC;
    private static final byte[] knownHistoryD;
    
    @Override
    public final CardType detectCardType(final CustomModules customModules) throws NxpNfcLibException {
        final IsoDep value = IsoDep.get(this.getTag());
        final boolean cardPlusEV1 = PlusFactory.getInstance().isCardPlusEV1(customModules);
        final byte[] historicalBytes = value.getHistoricalBytes();
        final boolean plusEV2 = isPlusEV2(customModules);
        boolean b;
        if (cardPlusEV1 || plusEV2 || historicalBytes == null || historicalBytes.length <= 0) {
            if (!cardPlusEV1) {
                if (!plusEV2) {
                    b = hasStatusByte(customModules);
                }
                else {
                    b = false;
                }
            }
            else {
                b = false;
            }
        }
        else if (!Arrays.equals(historicalBytes, PlusCardProbe.knownHistoryB) && !Arrays.equals(historicalBytes, PlusCardProbe.knownHistoryA) && !Arrays.equals(historicalBytes, PlusCardProbe.knownHistoryC) && !Arrays.equals(historicalBytes, PlusCardProbe.knownHistoryD)) {
            return CardType.UnknownCard;
        }
        else {
            b = true;
        }
        if (!cardPlusEV1 && !plusEV2 && !b) {
            return CardType.UnknownCard;
        }
        final byte[] apduExchange = customModules.getTransceive().apduExchange(new byte[0]);
        IPlus.SecurityLevel o;
        if (apduExchange == null || apduExchange.length <= 0) {
            o = IPlus.SecurityLevel.UNKNOWN;
        }
        else if (apduExchange[0] == 11) {
            o = IPlus.SecurityLevel.SL3;
        }
        else if (apduExchange[0] == 12) {
            o = IPlus.SecurityLevel.SL0;
        }
        else {
            o = IPlus.SecurityLevel.UNKNOWN;
        }
        switch (o) {
            case UNKNOWN:
            default:
                return CardType.UnknownCard;
            case SL3:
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
    
    private static boolean hasStatusByte(final CustomModules customModules) {
        final byte[] array = new byte[0];
        final byte[] apduExchange = customModules.getTransceive().apduExchange(array);
        final boolean b = apduExchange != null && apduExchange.length != 0 && apduExchange.length > 1;
        boolean b2 = false;
        if (b) {
            final int n = apduExchange[0];
            b2 = n == -112 || n == 9 || n == 11 || n == 12;
        }
        return b2;
    }
    
    private static boolean isPlusEV2(final CustomModules customModules) {
        boolean b = true;
        try {
            final PlusFactory instance = PlusFactory.getInstance();
            if (!instance.isCardPlusEV2(instance.getVersion(customModules))) {
                b = false;
            }
        }
        catch (Exception ex) {
            b = false;
        }
        return b;
    }
    
    static {
        knownHistoryA = new byte[] {};
        knownHistoryB = new byte[] {};
        knownHistoryC = new byte[] {};
        knownHistoryD = new byte[] {};
    }
}
