// Stand-in part of the NFC card stand-in: an empty shadow that displaces Robolectric's own shadow
// of BasicTagTechnology, so that Android's real tag technologies reach the simulated card's INfcTag.
package com.jalvizo.percoterminal.shadows;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
}
