// The start's launcher (stand-in for a device and a PERCo-WEB sync): stores the card settings, the
// allowed card families and the users that a card file gives, starts MainActivity under Robolectric
// and taps simulated cards on it through NFC intents.
package com.jalvizo.percoterminal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.jalvizo.percoterminal.cards.ClassicCard;
import com.jalvizo.percoterminal.cards.IsoCard;
import com.jalvizo.percoterminal.cards.PlusCard;
import com.jalvizo.percoterminal.cards.SimulatedCard;
import com.jalvizo.percoterminal.cards.UltralightCard;
import com.jalvizo.percoterminal.cards.VicinityTag;
import com.jalvizo.percoterminal.db.MySQLiteHelper;
import com.jalvizo.percoterminal.db.User;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class Terminal {
    public final JSONObject file;
    public final ActivityController<MainActivity> controller;

    /** Stores what the card file gives, as a sync would, and starts MainActivity. */
    public Terminal(String path) throws Exception {
        file = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        Utils.saveStringnSP(RuntimeEnvironment.getApplication(), Utils.KEY_CARD_SETTINGS,
                file.getJSONObject("settings").toString());
        Utils.saveStringnSP(RuntimeEnvironment.getApplication(), Utils.KEY_ALLOW_CARDS,
                file.getJSONArray("allowed").toString());
        MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        JSONArray users = file.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            User user = new User();
            user.id = u.getInt("id");
            user.name = u.getString("name");
            user.division = u.optString("division");
            user.cards = u.getString("cards");
            db.addUser(user);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The simulated card that a card entry of the file describes. */
    public static SimulatedCard card(JSONObject spec) throws Exception {
        byte[] uid = Utils.hexStringToByteArray(spec.getString("uid"));
        String family = spec.getString("family");
        if (family.equals("NfcV"))
            return new VicinityTag(uid);
        if (family.equals("DESFire"))
            return new IsoCard(uid).withVersion(Utils.hexStringToByteArray(spec.getString("version")),
                    new byte[] { (byte) 0x80 });
        if (family.startsWith("Ultralight")) {
            UltralightCard card = new UltralightCard(uid, family.contains("48") ? 48 : 128,
                    spec.has("access_key") ? Utils.hexStringToByteArray(spec.getString("access_key")) : null);
            JSONObject data = spec.optJSONObject("pages");
            if (data != null)
                for (String page : (Iterable<String>) data::keys)
                    card.write(Integer.parseInt(page), Utils.hexStringToByteArray(data.getString(page)));
            return card;
        }
        if (spec.optInt("sl", 1) != 1) {
            PlusCard card = new PlusCard(uid, family.endsWith("_4_KB") ? 0x18 : family.endsWith("_2_KB") ? 0x16 : 0x14,
                    spec.getInt("sl"));
            JSONObject keys = spec.optJSONObject("aes_keys");
            if (keys != null)
                for (String number : (Iterable<String>) keys::keys)
                    card.setKey(Integer.parseInt(number, 16), Utils.hexStringToByteArray(keys.getString(number)));
            writeBlocks(spec, card::write);
            return card;
        }
        int blocks = family.equals("Classic_ID_64") ? 20 : family.endsWith("_4_KB") ? 256 : 64;
        ClassicCard card = new ClassicCard(uid, blocks, Utils.hexStringToByteArray(spec.getString("key_a")),
                Utils.hexStringToByteArray(spec.getString("key_b")), family.startsWith("Plus_"));
        writeBlocks(spec, card::write);
        return card;
    }

    private static void writeBlocks(JSONObject spec, BiConsumer<Integer, byte[]> write) throws Exception {
        JSONObject data = spec.optJSONObject("blocks");
        if (data != null)
            for (String block : (Iterable<String>) data::keys)
                write.accept(Integer.parseInt(block), Utils.hexStringToByteArray(data.getString(block)));
    }

    /** Taps the card and tells what the screen then shows and the toast, if one came. */
    public String tap(SimulatedCard card) {
        ShadowToast.reset();
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag());
        String outcome = "";
        try {
            controller.newIntent(intent);
        } catch (Exception e) {
            // the hidden-string decoders throw checked exceptions undeclared
            StackTraceElement at = e.getStackTrace()[0];
            for (StackTraceElement frame : e.getStackTrace())
                if (frame.getClassName().startsWith("com.")) {
                    at = frame;
                    break;
                }
            outcome = " | tap ended in " + e + " at " + at;
        }
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        String toast = ShadowToast.getTextOfLatestToast();
        return "screen: " + ((TextView) activity.findViewById(R.id.user_name)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.user_division)).getText()
                + (toast != null ? " | toast: " + toast : "") + outcome;
    }
}
