// The start's launcher: the Robolectric run that Start hands to JUnit. It starts the terminal on the
// card file named by the system property "cards" and taps its cards one by one.
package com.jalvizo.percoterminal;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void run() throws Exception {
        Terminal terminal = new Terminal(System.getProperty("cards"));
        JSONArray cards = terminal.file.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            String name = cards.getJSONObject(i).optString("name", cards.getJSONObject(i).getString("family"));
            System.out.println("TAP " + name + " -> " + terminal.tap(Terminal.card(cards.getJSONObject(i))));
        }
    }
}
