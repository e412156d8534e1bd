package com.jalvizo.percoterminal.NFC.Mifare;

import com.jalvizo.percoterminal.NFC.NFCReader;
import com.jalvizo.percoterminal.Utils;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.UltralightFactory;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utilisée pour lire les modèles de carte Mifare Ultralight
 */
public class Ultralight extends MifareCard {
    /**
     * Objet abstrait représentant le lecteur NFC
     */
    private NFCReader parent;

    public Ultralight(NFCReader parent) {
        this.parent = parent;
    }

    /**
     * Objet JSON contenant l'adresse de la page à lire
     */
    JSONObject UltralightEV148byte = new JSONObject();

    /**
     * Objet JSON contenant l'adresse de la page à lire
     */
    JSONObject UltralightEV1128byte = new JSONObject();

    /**
     * Objet JSON contenant l'adresse de la page à lire
     */
    JSONObject UltralightC144byte = new JSONObject();

    /**
     * Setters de secteurs/données
     * @param jsonData48b Objet JSON contenant les données de la page à lire
     */
    public void setData48b(JSONObject jsonData48b) {
        this.UltralightEV148byte = jsonData48b;
    }

    /**
     * Setters de secteurs/données
     * @param jsonData128b Objet JSON contenant les données de la page à lire
     */
    public void setData128b(JSONObject jsonData128b) {
        this.UltralightEV1128byte = jsonData128b;
    }

    /**
     * Setters de secteurs/données
     * @param jsonData144b Objet JSON contenant les données de la page à lire
     */
    public void setData144b(JSONObject jsonData144b) {
        this.UltralightC144byte = jsonData144b;
    }

    /**
     * Lit une carte Mifare Ultralight EV1 à partir de ses coordonnées
     * @param callback Callback à appeler une fois la lecture terminé
     */
    @Override
    public void read(Callback callback) {
        try {
            IUltralight mf = UltralightFactory.getInstance().getUltralight(parent.getCustomModules());
            // read() connects only if needed. readC() always connects and also sets a timeout.
            if (!mf.getReader().isConnected()) {
                mf.getReader().connect();
            }
            int page = 0;

            // Only a user memory of exactly 48 bytes uses the 48-byte data. Every other size,
            // including 128, uses the 128-byte data.
            if (mf.getUserMemory() == 48) {
                page = UltralightEV148byte.getInt("page");
            } else {
                page = UltralightEV1128byte.getInt("page");
            }
            System.out.println();
            System.out.println(mf.getCardDetails().cardName);
            callback.onRead(mf.read(page));
        } catch (NxpNfcLibException nxpEx) {
            callback.onFail(nxpEx.getMessage());

        } catch (JSONException jsonE){
            callback.onFail(jsonE.getMessage());
        }
    }

    /**
     * Lit une carte Mifare Ultralight C à partir de ses coordonnées
     * @param callback Callback à appeler une fois la lecture terminé
     */
    public void readC(Callback callback) {
        IUltralightC mfUL = UltralightFactory.getInstance().getUltralightC(parent.getCustomModules());
        try {
            mfUL.getReader().connect();
            mfUL.getReader().setTimeout(2000);
            // JSON errors are handled here; library errors are handled by the outer catch.
            try {
                // A 3DES (DESede) key. Ultralight C keys are 16 bytes, so "access_key" must be 32
                // hex characters.
                SecretKeySpec secretKeySpec = new SecretKeySpec(Utils.hexStringToByteArray(UltralightC144byte.getString("access_key")), "DESede");
                KeyData mKeyData = new KeyData();
                mKeyData.setKey(secretKeySpec);
                mfUL.authenticate(mKeyData);
                // The read happens only after authenticate succeeds. A failure there skips the
                // read and goes to onFail.
                byte[] data_page4 = mfUL.read(UltralightC144byte.getInt("page"));
                callback.onRead(data_page4);
            } catch (JSONException jsonE){
                callback.onFail(jsonE.getMessage());
            }
        } catch (NxpNfcLibException nxpEx) {
            callback.onFail(nxpEx.getMessage());
        }
    }
}
