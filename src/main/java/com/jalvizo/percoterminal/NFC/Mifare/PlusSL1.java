package com.jalvizo.percoterminal.NFC.Mifare;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.jalvizo.percoterminal.NFC.NFCReader;
import com.jalvizo.percoterminal.Utils;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.plus.IPlusSL1;
import com.ralvelor.nfclib.plus.PlusSL1Factory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utilisée pour lire les modèles de carte Mifare PlusSL1
 */
public class PlusSL1 extends Plus {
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
     * @param jsonDataAccess Objet JSON contenant les informations d'accès à la carte
     */
    public PlusSL1(NFCReader parent, JSONObject jsonDataAccess) {
        this.parent = parent;

        try {
            // access_type is read first, so a missing "access_type" also leaves key null. The key
            // is upper-cased before hex conversion.
            access_type = jsonDataAccess.getInt("access_type");
            key = jsonDataAccess.getString("key").toUpperCase();
        } catch (JSONException jsonE) {
            System.out.println(jsonE);
        }
    }

    /**
     * Lit une carte Mifare PlusSL1 à partir de ses coordonnées
     * @param intent Objet Intent représentant l'intention de lecture
     * @param callback Callback à appeler une fois la lecture terminé
     */
    public void read(Intent intent, Callback callback) {
        MifareClassic mf;

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // MifareClassic.get returns null when the tag does not support the MifareClassic
        // technology. The factory is then built without it.
        if(MifareClassic.get(tag) != null)
            mf = MifareClassic.get(tag);
        else {
            mf = null;
        }

        IPlusSL1 mfPlus;

        if (mf != null) {
            mfPlus = PlusSL1Factory.getInstance().getPlusSL1(parent.getCustomModules(), mf);
        } else {
            mfPlus = PlusSL1Factory.getInstance().getPlusSL1(parent.getCustomModules());
        }

        try {
            mfPlus.getReader().connect();
            mfPlus.getReader().setTimeout(2000);
            // Sector 0 and block 0 are kept when the block count is neither 256 nor 64, or when
            // the matching data was never set.
            int block = 0;
            int sector = 0;

            // Le nombre de blocs identifie le modèle de carte
            switch (mfPlus.getBlockCount()) {
                case 256: {
                    if (jsonData4K != null) {
                        sector = jsonData4K.getInt("sector");
                        block = jsonData4K.getInt("block");
                    }
                    break;
                }
                case 64: {
                    // In SL1, 2 KB and SE 1 KB cards both report 64 blocks, so parent.checkCard
                    // tells them apart. If both checks pass, the SE values win because they are
                    // applied last.
                    if (parent.checkCard("Plus_2_KB") && jsonData2K != null) {
                        sector = jsonData2K.getInt("sector");
                        block = jsonData2K.getInt("block");
                    }
                    if (parent.checkCard("Plus_SE_1_KB") && jsonDataSE != null) {
                        sector = jsonDataSE.getInt("sector");
                        block = jsonDataSE.getInt("block");
                    }
                    break;
                }
            }

            // Type d'accès en A
            if(access_type == 10){
                mfPlus.authenticateSectorWithKeyA(sector, Utils.hexStringToByteArray(key));
            }
            // Type d'accès en B
            else {
                mfPlus.authenticateSectorWithKeyB(sector, Utils.hexStringToByteArray(key));
            }
            callback.onRead(mfPlus.readBlock(block));
        } catch (NxpNfcLibException nxpEx) {
            callback.onFail(nxpEx.getMessage());
        } catch (JSONException e) {
            callback.onFail(e.getMessage());
        }
    }

}
