package com.jalvizo.percoterminal.NFC.Mifare;

import com.jalvizo.percoterminal.NFC.NFCReader;
import com.jalvizo.percoterminal.Utils;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.plus.IPlus;
import com.ralvelor.nfclib.plus.IPlusSL3;
import com.ralvelor.nfclib.plus.PlusFactory;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utilisée pour lire les modèles de carte Mifare PlusSL3
 */
public class PlusSL3 extends Plus {
    /**
     * Objet abstrait représentant le lecteur NFC
     */
    private NFCReader parent;

    /**
     * Type d'accès à la carte (A ou B)
     */
    private int access_type;

    /**
     * Clé d'accès A à la carte (Format HEX)
     */
    private String aes_a_key;

    /**
     * Clé d'accès B à la carte (Format HEX)
     */
    private String aes_b_key;

    public PlusSL3(NFCReader parent, JSONObject jsonDataAccess) {
        this.parent = parent;

        try {
            // A missing field stops the remaining ones from being read, leaving them null or 0.
            access_type = jsonDataAccess.getInt("access_type");
            aes_a_key = jsonDataAccess.getString("aes_a_key").toUpperCase();
            aes_b_key = jsonDataAccess.getString("aes_b_key").toUpperCase();
        } catch (JSONException jsonE) {
            System.out.println(jsonE);
        }
    }

    /**
     * Lit une carte Mifare Plus à partir de ses coordonnées
     * @param callback Callback à appeler une fois la lecture terminé
     */
    @Override
    public void read(Callback callback) {
        IPlusSL3 mf = PlusFactory.getInstance().getPlusSL3(parent.getCustomModules());
        try {
            mf.getReader().connect();
            mf.getReader().setTimeout(2000);

            // Block 0 is read when the subtype has no matching data set. SE uses jsonDataSE, X
            // uses jsonData4K and S uses jsonData2K.
            int block = 0;

            if (mf.getPlusType() == IPlus.SubType.PLUS_SE && jsonDataSE != null) {
                block = jsonDataSE.getInt("block");
            } else if (mf.getPlusType() == IPlus.SubType.PLUS_X && jsonData4K != null) {
                block = jsonData4K.getInt("block");
            } else if (mf.getPlusType() == IPlus.SubType.PLUS_S && jsonData2K != null) {
                block = jsonData2K.getInt("block");
            }

            // Only aes_a_key is used here. It must be 32 hex characters for a 16-byte AES key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Utils.hexStringToByteArray(aes_a_key), "AES");
            KeyData mKeyData = new KeyData();
            mKeyData.setKey(secretKeySpec);

            // Base AES key number. The loop below tries 0x4000 through 0x4009, which is 10
            // attempts.
            final int SL3AESAuth = 0x4000;
            final byte[] randomA = new byte[0];
            int i = 0;
            boolean aesAuth = false;
            String authError = null;

            // Tente l'authentification AES sur les numéros de clé successifs à partir de 0x4000
            do {
                int keyNo = i + SL3AESAuth;
                try {
                    mf.authenticateFirst(keyNo, mKeyData, randomA);
                    aesAuth = true;
                } catch (Exception e) {
                    authError = e.getMessage();
                    // Resets the failed authentication so the next key number starts a fresh
                    // session.
                    mf.resetAuth();
                }
                i++;
            } while (aesAuth != true && i < 10);

            // No key number authenticated: the last authentication error is reported.
            if (!aesAuth) {
                callback.onFail(authError);
                return;
            }

            // Plain data with MACed command and response, which needs the session opened by
            // authenticateFirst.
            byte[] bytes = mf.read(IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed, block);
            callback.onRead(bytes);
        } catch (NxpNfcLibException nxpEx) {
            callback.onFail(nxpEx.getMessage());
        } catch (JSONException jsonE){
            callback.onFail(jsonE.getMessage());
        } finally {
            mf.getReader().close();
        }
    }
}
