package com.jalvizo.percoterminal;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.TextView;

import com.gc.materialdesign.widgets.ProgressDialog;
import com.jalvizo.percoterminal.NFC.NFCReader;
import com.jalvizo.percoterminal.db.Event;
import com.jalvizo.percoterminal.db.MySQLiteHelper;
import com.jalvizo.percoterminal.db.User;
import com.ralvelor.nfclib.NxpNfcLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The terminal's screen: takes NFC taps, hands them to NFCReader and shows who the card belongs to.
 */
public class MainActivity extends Activity {
    public static MainActivity instance;

    private NFCReader nfcReader;
    private MySQLiteHelper db;
    private TextView userName;
    private TextView userDivision;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NFCReader takes this instance in its constructor
        instance = this;
        setContentView(R.layout.activity_main);
        userName = (TextView) findViewById(R.id.user_name);
        userDivision = (TextView) findViewById(R.id.user_division);
        db = new MySQLiteHelper(this);
        nfcReader = new NFCReader(NxpNfcLib.getInstance());
        loadCardSettings();
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCardSettings();
    }

    /**
     * Hands the stored card settings and allowed card families to NFCReader, which skips them when
     * they did not change since the last call.
     */
    private void loadCardSettings() {
        try {
            JSONObject cards = new JSONObject(Utils.getStringFromSP(this, Utils.KEY_CARD_SETTINGS));
            JSONArray allowed = new JSONArray(Utils.getStringFromSP(this, Utils.KEY_ALLOW_CARDS));
            List<String> allowList = new ArrayList<String>();
            for (int i = 0; i < allowed.length(); i++)
                allowList.add(allowed.getString(i));
            nfcReader.init(allowList, cards, cards);
        } catch (JSONException e) {
            System.out.println("No card settings yet: " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
            nfcReader.reader(intent);
    }

    /**
     * Shows the user that holds the card, or that the card is not known, and keeps the passage as
     * an event to send on.
     */
    public void showUser(byte[] card, ProgressDialog dialog) {
        String cardNumber = String.valueOf(Utils.toDec(card));
        List<User> users = db.getUserCardId(cardNumber);
        Event event = new Event();
        event.card = cardNumber;
        event.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        if (users != null && !users.isEmpty()) {
            User user = users.get(0);
            event.user_id = user.id;
            userName.setText(user.name);
            userDivision.setText(user.division);
        } else {
            userName.setText(R.string.card_unknown);
            userDivision.setText(cardNumber);
        }
        db.addEvent(event);
        dialog.hide();
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(300);
    }
}
