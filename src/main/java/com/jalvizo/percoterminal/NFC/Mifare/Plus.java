package com.jalvizo.percoterminal.NFC.Mifare;

import org.json.JSONObject;

/**
 * Classe de base pour la lecture de cartes Mifare Plus (SL,X,S,SE)
 */
public class Plus extends MifareCard {

    /**
     * Objet JSON contenant l'adresse du secteur/bloc à lire
     */
    public JSONObject jsonData2K;
    /**
     * Objet JSON contenant l'adresse du secteur/bloc à lire
     */
    public JSONObject jsonData4K;
    /**
     * Objet JSON contenant l'adresse du secteur/bloc à lire
     */
    public JSONObject jsonDataSE;

    /**
     * Setters de secteurs/données
     * @param jsonDataSE Objet JSON contenant les données du secteur/bloc à lire
     */
    public void setDataSE(JSONObject jsonDataSE) {
        // Used by PlusSL1 for 64-block cards checked as "Plus_SE_1_KB", and by PlusSL3 for the
        // PLUS_SE subtype.
        this.jsonDataSE = jsonDataSE;
    }
    /**
     * Setters de secteurs/données
     * @param jsonData4K Objet JSON contenant les données du secteur/bloc à lire
     */
    public void setData4K(JSONObject jsonData4K) {
        // Used by PlusSL1 for 256-block cards and by PlusSL3 for the PLUS_X subtype.
        this.jsonData4K = jsonData4K;
    }
    /**
     * Setters de secteurs/données
     * @param jsonData2K Objet JSON contenant les données du secteur/bloc à lire
     */
    public void setData2K(JSONObject jsonData2K) {
        // Used by PlusSL1 for 64-block "Plus_2_KB" cards and by PlusSL3 for PLUS_S. If null, the
        // block stays 0.
        this.jsonData2K = jsonData2K;
    }

}
