// Stand-in part of the NFC card stand-in: an empty shadow that displaces Robolectric's own shadow
// of IsoDep (canned replies), so that Android's real IsoDep reaches the simulated card's INfcTag.
package com.jalvizo.percoterminal.shadows;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

@Implements(IsoDep.class)
public class ShadowIsoDepTechnology {
}
