/*
 * Picks a reading routine for a scanned NFC card by its detected type and hands the resulting
 * number bytes to the main activity. The constructor marks every card family as disallowed, and
 * init then builds one reader per configured family (Ultralight, Classic, Plus at security level 1
 * or 3, DESFire) from a settings JSON while recording which families the device allows. reader
 * asks the NXP library for the card type, shows a non-cancelable progress dialog and dispatches to
 * the matching reader with a shared callback. init must run before reader; otherwise all readers
 * stay null and every known card type is refused.
 */
package com.jalvizo.percoterminal.NFC;

import android.content.Intent;
import android.widget.Toast;

import com.gc.materialdesign.widgets.ProgressDialog;
import com.jalvizo.percoterminal.MainActivity;
import com.jalvizo.percoterminal.NFC.Mifare.Classic;
import com.jalvizo.percoterminal.NFC.Mifare.DESFire;
import com.jalvizo.percoterminal.NFC.Mifare.MifareCard;
import com.jalvizo.percoterminal.NFC.Mifare.PlusSL1;
import com.jalvizo.percoterminal.NFC.Mifare.PlusSL3;
import com.jalvizo.percoterminal.NFC.Mifare.Ultralight;
import com.jalvizo.percoterminal.Utils;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.NxpNfcLib;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCReader {
    /**
     * Gives the card type of an intent and the library's custom modules.
     */
    private NxpNfcLib m_libInstance;
    /**
     * Reader fields are null until init finds their family in the settings, and init clears them
     * before each rebuild; reader treats null as "not allowed".
     */
    private Ultralight ultralight;
    private PlusSL1 plusSL1;
    private PlusSL3 plusSL3;
    private DESFire desFire;
    private Classic classic;
    /**
     * A new dialog is created on each reader call, and the error helpers and the read callback act
     * on the most recent one.
     */
    private ProgressDialog proDialog;

    /**
     * Maps each card family key to whether the device allows it; these ten keys also set which
     * entries init reads from the settings.
     */
    private JSONObject objectCardUse = new JSONObject();
    /**
     * Last settings object applied by init, starting empty so that the first real settings always
     * trigger a build.
     */
    private JSONObject jsonObjectOld = new JSONObject();

    public NFCReader(NxpNfcLib m_libInstance) {

        try {
            //по умолчанию ни одна карта не разрешена
            objectCardUse.put("Ultralight_EV1_48_byte",false);
            objectCardUse.put("Ultralight_EV1_128_byte",false);
            objectCardUse.put("Ultralight_C_144_byte",false);
            objectCardUse.put("Classic_ID_64",false);
            objectCardUse.put("Classic_1_KB",false);
            objectCardUse.put("Classic_4_KB",false);
            objectCardUse.put("Plus_2_KB",false);
            objectCardUse.put("Plus_4_KB",false);
            objectCardUse.put("Plus_SE_1_KB",false);
            objectCardUse.put("DESFire",false);
        }catch (JSONException e){
            System.out.println(e.getMessage());
        }

        this.m_libInstance = m_libInstance;
        // Read at construction time, so MainActivity.instance must already be set when this object
        // is created.
        this.parent = MainActivity.instance;
    }

    /**
     * Two settings objects count as equal when toString gives the same text.
     */
    private Boolean equals(JSONObject a, JSONObject b){
        return a.toString().equals(b.toString());
    }

    /**
     * Принемает карты, которые разрешены на устройстве.
     * @param listAllowCardsDevice разрешеные карты на устройстве.
     * @param cardListOld настройки карт.
     */
    public void init(List<String> listAllowCardsDevice, JSONObject cardListOld, JSONObject cardList){

        Iterator<String> iterator = objectCardUse.keys();

        // Repeat calls with settings that serialize the same return here without rebuilding
        // readers or updating allow flags.
        if(equals(cardListOld,this.jsonObjectOld))
            return;

        this.jsonObjectOld = cardListOld;

        // Clearing every reader first keeps a family from keeping a reader built from earlier
        // settings.
        ultralight = null;
        plusSL1 = null;
        plusSL3 = null;
        classic = null;
        desFire = null;

        try {

            while (iterator.hasNext()) {
                String key = iterator.next();

                // getJSONObject throws when a family key is absent, and the catch below then skips
                // the remaining keys, leaving their readers null and their allow flags unchanged.
                JSONObject obj = cardListOld.getJSONObject(key);
                //разрешенные карты на устройстве
                objectCardUse.put(key,listAllowCardsDevice.indexOf(key) != -1);

                switch (key) {
                    case "Ultralight_EV1_48_byte":
                    case "Ultralight_EV1_128_byte":
                    case "Ultralight_C_144_byte":
                        // The three Ultralight keys share one instance; only the constructor is
                        // guarded by this if, so each key still fills its own data slot.
                        if (ultralight == null)
                            ultralight = new Ultralight(this);
                            if(key.equals("Ultralight_EV1_48_byte"))
                                ultralight.setData48b(obj);
                            if(key.equals("Ultralight_EV1_128_byte"))
                                ultralight.setData128b(obj);
                            if(key.equals("Ultralight_C_144_byte"))
                                ultralight.setData144b(obj);
                        break;
                    case "Plus_2_KB":
                    case "Plus_4_KB":
                    case "Plus_SE_1_KB":
                        // All Plus keys share the "Plus_common" entry, whose "sl" value picks the
                        // SL1 or SL3 reader; any other value leaves both null, so Plus cards are
                        // refused.
                        JSONObject plusObject = cardListOld.getJSONObject("Plus_common");
                        int securityLevel = plusObject.getInt("sl");
                        if (securityLevel == 1) {
                            if (plusSL1 == null)
                                plusSL1 = new PlusSL1(this, plusObject);

                            if (key.equals("Plus_2_KB"))
                                plusSL1.setData2K(obj);
                            if (key.equals("Plus_4_KB"))
                                plusSL1.setData4K(obj);
                            if (key.equals("Plus_SE_1_KB"))
                                plusSL1.setDataSE(obj);
                        } else if (securityLevel == 3) {
                            if (plusSL3 == null)
                                plusSL3 = new PlusSL3(this, plusObject);
                            if (key.equals("Plus_2_KB"))
                                plusSL3.setData2K(obj);
                            if (key.equals("Plus_4_KB"))
                                plusSL3.setData4K(obj);
                            if (key.equals("Plus_SE_1_KB"))
                                plusSL3.setDataSE(obj);
                        }
                        break;
                    case "Classic_ID_64":
                    case "Classic_1_KB":
                    case "Classic_4_KB":

                        // The first Classic key builds the single Classic reader with the shared
                        // "Classic_common" entry, and later Classic keys only add their own data.
                        JSONObject classicObject = cardListOld.getJSONObject("Classic_common");

                        if (classic == null)
                            classic = new Classic(this, classicObject);

                        if (key.equals("Classic_ID_64"))
                            classic.setData64(obj);
                        if (key.equals("Classic_1_KB"))
                            classic.setData1K(obj);
                        if (key.equals("Classic_4_KB"))
                            classic.setData4K(obj);
                        break;
                    case "DESFire":
                        // DESFire takes its application id and key from its own settings entry.
                        desFire = new DESFire(this, obj.getString("app_id"), obj.getString("key_app"));
                        break;
                    default:
                        System.out.println("Неизвестный тип карты");
                }
            }
        }catch (JSONException e){
            System.out.println(e.getMessage());
        }

        System.out.println("INIT CARD: " + objectCardUse.toString());
    }

    /**
     * Returns false for a key missing from the map because getBoolean throws.
     */
    public Boolean checkCard(String tag) {
        try {
            return objectCardUse.getBoolean(tag);
        }catch (JSONException e){
            return false;
        }
    }

    /**
     * A fresh callback is made for each read; success converts the bytes and passes them on,
     * failure shows the read error.
     */
    private MifareCard.Callback callback(){
        return new MifareCard.Callback() {
            @Override
            public void onRead(byte[] data) {
                String hex = Utils.bin2hex(data);
                // Trailing zero bytes are cut before converting back. {0x12, 0x34, 0x00, 0x00}
                // becomes "1234", then {0x12, 0x34}, reversed to {0x34, 0x12}. Data of only zeros
                // ends as an empty array.
                hex = hex.replaceAll("(00)+$", "");
                byte[] b = Utils.hexStringToByteArray(hex);
                Utils.reverse(b);
                System.out.println("hex: " + Utils.bin2hex(b));
                // The dialog of the current read goes along with the bytes.
                parent.showUser(b, proDialog);
            }
            @Override
            public void onFail(String message) {
                System.out.println("ERROR MIFARE: " + message);
                errorReadCard();
            }
        };
    }

    private MainActivity parent;
    public void reader(Intent intent){
        CardType cardType = this.m_libInstance.getCardType(intent);
        proDialog = new ProgressDialog(parent, "Пробуем прочитать карту");
        proDialog.setCancelable(false);
        proDialog.show();

        // Ultralight and DESFire cards need both a reader and a true allow flag, whereas Classic
        // and Plus cards depend only on a reader having been built; only Classic and PlusSL1 reads
        // receive the intent.
        switch (cardType) {
            case MIFAREClassic:

                if (classic != null)
                    classic.read(intent, callback());
                else
                    errorAllowCard();

                break;
            case Ultralight:
            case UltralightEV1_11:

                // Either EV1 flag opens both EV1 card types, and both use the same read call.
                if (checkCard("Ultralight_EV1_48_byte")
                        || checkCard("Ultralight_EV1_128_byte")) {
                    if (ultralight != null) {
                        ultralight.read(callback());
                        // Breaking inside the if leaves the switch, so errorAllowCard runs only
                        // when a check failed or the reader is null.
                        break;
                    }
                }
                errorAllowCard();
                break;

            case UltralightC:

                if (checkCard("Ultralight_C_144_byte")) {
                    if (ultralight != null) {
                        ultralight.readC(callback());
                        break;
                    }
                }
                errorAllowCard();
                break;

            case  PlusSL1 :
                if(plusSL1 != null)
                    plusSL1.read(intent, callback());
                else
                    errorAllowCard();
                break;

            case  PlusSL3 :
                if(plusSL3 != null)
                    plusSL3.read(callback());
                else
                    errorAllowCard();
                break;

            case DESFireEV1:

                if (checkCard("DESFire")) {
                    if (desFire != null) {
                        desFire.read(callback());
                        break;
                    }
                }
                errorAllowCard();
                break;
            default:
                //Неизвестный тип карты
                unknownCard();
                break;
        }
    }

    /**
     * Each error helper shows its message, vibrates and hides the current dialog, ending a read
     * started by reader.
     */
    private void errorAllowCard(){
        Toast.makeText(MainActivity.instance, "Данная карта не разрешена для чтения в PERCo-WEB", Toast.LENGTH_SHORT).show();
        parent.vibrate();
        proDialog.hide();
    }

    private void errorReadCard(){
        Toast.makeText(MainActivity.instance, "Неудалось прочитать карту", Toast.LENGTH_SHORT).show();
        parent.vibrate();
        proDialog.hide();
    }

    private void unknownCard(){
        Toast.makeText(MainActivity.instance, "Неизвестный тип карты", Toast.LENGTH_SHORT).show();
        parent.vibrate();
        proDialog.hide();
    }

    /**
     *
     * @return модули библиотеки NxpNfcLib
     */
    public CustomModules getCustomModules() {

        // Passes the library's modules through for the card reader classes.
        return this.m_libInstance.getCustomModules();
    }

}
