package com.jalvizo.percoterminal.NFC.Mifare;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * Classe de base pour la lecture de cartes Mifare
 */
public class MifareCard {

    /**
     * Callback appelé à l'issue de la lecture d'une carte.
     * Voir méthodes réalisant la lecture des cartes Mifare
     */
    public interface Callback {
        void onRead(byte[] data);
        void onFail(String error);
    }

    /**
     * @param callback Méthode à appeler lors de la lecture d'une carte
     */
    public void read(Callback callback) {
        try {
            // The default reads nothing: it reports an empty array through onRead. Subclasses
            // override read(Callback) or add their own read(Intent, Callback).
            callback.onRead(new byte[0]);
        } catch (NxpNfcLibException nxpEx) {
            callback.onFail(nxpEx.getMessage());
        }
    }
}
