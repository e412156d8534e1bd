package com.jalvizo.percoterminal.NFC.Mifare;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.jalvizo.percoterminal.NFC.NFCReader;
import com.jalvizo.percoterminal.Utils;
import com.ralvelor.nfclib.classic.ClassicFactory;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utilisée pour lire les modèles de carte Mifare Classic
 */
public class Classic extends MifareCard {
    /**
     * Objet JSON contenant l'adresse du secteur/bloc à lire
     */
    public JSONObject jsonData64K;
    /**
     * Objet JSON contenant l'adresse du secteur/bloc à lire
     */
    public JSONObject jsonData1K;
    /**
     * Objet JSON contenant l'adresse du secteur/bloc à lire
     */
    public JSONObject jsonData4K;
    /**
     * Objet abstrait représentant le lecteur NFC
     */
    private NFCReader parent;
    /**
     * Type d'accès à la carte (A ou B)
     */
    private int access_type;

    /**
     * Clé d'accès à la carte (Format HEX)
     */
    private String key;

    /**
     * Constructeur de la classe
     * @param parent Objet abstrait représentant le lecteur NFC
     * @param jsonAccess Objet JSON contenant les informations d'accès à la carte
     */
    public Classic(NFCReader parent, JSONObject jsonAccess) {
        // If "key" or "access_type" is missing, the error is only printed. Because "key" is read
        // first, a missing key also leaves access_type at 0, which read() treats as key B.
        this.parent = parent;

        try {
            this.key = jsonAccess.getString("key");
            access_type = jsonAccess.getInt("access_type");
        } catch (JSONException jsonE) {
            System.out.println(jsonE);
        }
    }

    /**
     * Setters de secteurs/données
     * @param jsonData64K Objet JSON contenant les données du secteur/bloc à lire
     */
    public void setData64(JSONObject jsonData64K) {
        this.jsonData64K = jsonData64K;
    }

    /**
     * Setters de secteurs/données
     * @param jsonData1K Objet JSON contenant les données du secteur/bloc à lire
     */
    public void setData1K(JSONObject jsonData1K) {
        this.jsonData1K = jsonData1K;
    }

    /**
     * Setters de secteurs/données
     * @param jsonData4K Objet JSON contenant les données du secteur/bloc à lire
     */
    public void setData4K(JSONObject jsonData4K) {
        this.jsonData4K = jsonData4K;
    }

    /**
     * Lit les données d'une carte Mifare Classic à partir de ses coordonnées
     * @param intent Objet Intent représentant l'intention de lecture
     * @param callback Callback à appeler une fois la lecture terminé
     */
    public void read(Intent intent, Callback callback) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        IMFClassic mfc;

        try {
            // Wraps the Android MifareClassic object for this tag.
            mfc = ClassicFactory.getInstance().getClassic(MifareClassic.get(tag));
            // Connects only when the reader is not already connected, so calling read() again on
            // the same tag does not reconnect.
            if (!mfc.getReader().isConnected()) {
                mfc.getReader().connect();
            }

            System.out.println(Utils.bin2hex(mfc.getUID()));
            // These defaults apply when the block count matches none of the cases below: block 1,
            // sector 0.
            int block = 1;
            int sector = 0;

            // Le nombre de blocs identifie le modèle de carte
            switch (mfc.getBlockCount()) {
                // A 20-block card only reads "block"; sector stays 0. The setter for this size
                // must have been called, since the field is used without a null check.
                case 20: {
                    System.out.println("ID 64");
                    block = jsonData64K.getInt("block");
                    break;
                }
                // 64 blocks is 16 sectors of 4 blocks (1K). 256 blocks is 32 sectors of 4 plus 8
                // sectors of 16 (4K).
                case 64: {
                    System.out.println("1K");
                    sector = jsonData1K.getInt("sector");
                    block = jsonData1K.getInt("block");
                    break;
                }
                case 256: {
                    System.out.println("4K");
                    sector = jsonData4K.getInt("sector");
                    block = jsonData4K.getInt("block");
                    break;
                }
            }

            // Type d'accès en A
            if(access_type == 10){
                mfc.authenticateSectorWithKeyA(sector, Utils.hexStringToByteArray(key));
            }
            // Type d'accès en B
            else {
                mfc.authenticateSectorWithKeyB(sector, Utils.hexStringToByteArray(key));
            }
            callback.onRead(mfc.readBlock(block));
        } catch (NxpNfcLibException nxpEx) {
            // Library and JSON errors are reported through onFail with the exception message.
            // Other exceptions reach the caller.
            callback.onFail(nxpEx.getMessage());
        } catch (JSONException e) {
            callback.onFail(e.getMessage());
        }
    }

}
