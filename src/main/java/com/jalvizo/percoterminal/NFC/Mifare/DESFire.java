/*
 * Reads one data file from an application on a DESFire card. It gets the card through the parent's
 * custom modules, selects the application by its hex id, and authenticates key number 0 with an
 * AES-128 key decoded from the hex string. It then reads file 1 and passes the bytes to the
 * callback. Library exceptions go to onFail instead.
 */
package com.jalvizo.percoterminal.NFC.Mifare;

import com.jalvizo.percoterminal.NFC.NFCReader;
import com.jalvizo.percoterminal.Utils;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Classe utilisée pour lire les modèles de carte Mifare DESFire
 */
public class DESFire extends MifareCard {
    /**
     * Objet abstrait représentant le lecteur NFC 
     */
    private NFCReader parent;

    /**
     * Identifiant de l'application de la carte à lire
     */
    private String app_id;

    /**
     * Clé d'accès à l'application de la carte à lire
     */
    private String key_app;

    /**
     * Only stores the hex strings; they are decoded on each call to read.
     */
    public DESFire(NFCReader parent, String app_id, String key_app){
        this.parent = parent;
        this.app_id = app_id;
        this.key_app = key_app;
    }

    @Override
    public void read(Callback callback) {
        IDESFireEV1 mf = DESFireFactory.getInstance().getDESFire(parent.getCustomModules());
        try {
            mf.getReader().connect();
            mf.getReader().setTimeout(2000);

            mf.selectApplication(Utils.hexStringToByteArray(app_id));

            SecretKeySpec secretKeySpec = new SecretKeySpec(Utils.hexStringToByteArray(key_app), "AES");
            KeyData mKeyData = new KeyData();
            mKeyData.setKey(secretKeySpec);
            mf.authenticate(0, IDESFireEV1.AuthType.AES, KeyType.AES128, mKeyData);
            System.out.println("Status: " + mf.getAuthStatus());
            byte[] data_file1 = mf.readData(1,0,0);

            callback.onRead(data_file1);
        } catch (NxpNfcLibException nxpEx) {
            callback.onFail(nxpEx.getMessage());
        } finally {
            // Runs after onRead or onFail has been called, so the connection is closed on success
            // and on failure alike.
            mf.getReader().close();
        }
    }
}
