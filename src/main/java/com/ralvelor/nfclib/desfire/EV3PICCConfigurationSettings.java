/*
 * Builds the configuration payload for a DESFire EV3 PICC set-configuration command, adding ATQA,
 * legacy random ID, a fourth PCD capability byte and a virtual-card type identifier to the
 * inherited EV2 settings. Each option setter stores its values and selects the option code, so the
 * last option setter called decides what toByteArray serializes. toByteArray writes the option
 * code as the first byte and lays the matching payload out behind it. setUseLegacyRandomID needs
 * useRandomID to be set first.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.view.View;

import com.charshuffle.BlowfishCipher;
import com.ralvelor.nfclib.VirtualCardTypeIdentifier;
import com.ralvelor.nfclib.exceptions.UsageException;

public class EV3PICCConfigurationSettings extends EV2PICCConfigurationSettings {
	byte[] atqa;
	
	byte pdCap2_2;
	boolean useLegacyRandomID;

	byte vcTypeIdentifier;
	
	public void setATQA(byte[] atqa) {
		this.atqa = atqa;
		// Option 0x0C is serialized ahead of the switch in toByteArray.
		this.option = 0x0C;
	}

	public void setUseLegacyRandomID(boolean useLegacyRandomID) {
		// The legacy flag is only accepted once random ID is on, because toByteArray only reads it
		// inside the useRandomID branch.
		if (!useRandomID) {
			throw new UsageException(decryptString(new int[]{},
					View.MeasureSpec.getMode(0) + 34).intern());
		}
		this.useLegacyRandomID = useLegacyRandomID;
		this.option = 0x00;
	}

	public void setPCDCap(byte pdCap1, byte pdCap2, byte pdCap3,
			byte pdCap2_2) {
		// This method selects no option; the fourth byte is only written by option 0x05.
		super.setPCDCap(pdCap1, pdCap2, pdCap3);
		this.pdCap2_2 = pdCap2_2;
	}

	public void setVCTypeIdentifier(VirtualCardTypeIdentifier vcTypeIdentifer) {
		this.vcTypeIdentifier = vcTypeIdentifer.getValue();
		this.option = 0x05;
	}

	@Override
	byte[] toByteArray() {
		byte[] buf = null;

		if (option == 0x0C) {
			// ATQA must be exactly two bytes so that it fills the fixed three-byte buffer, for
			// example {0x0C, a0, a1}.
			if (atqa.length != 2) {
				throw new UsageException(decryptString(new int[]{},
						Color.rgb(0, 0, 0) + 16777239).intern());
			}

			buf = new byte[3];
			buf[0] = 0x0C;

			for (int i = 1; i <= atqa.length; i++) {
				buf[i] = atqa[i - 1];
			}
			return buf;
		}

		switch (option) {
		case 0x00:
			// Flag bits are ORed together; for example, pcMandatory plus legacy random ID gives
			// 0x04 | 0x22 = 0x26, serialized as {0x00, 0x26}.
			byte config = 0;

			if (authVCMandatory) {
				config |= 0x08;
			}
			if (pcMandatory) {
				config |= 0x04;
			}
			if (useRandomID) {
				if (useLegacyRandomID) {
					// Legacy mode sets 0x20 on top of the random-ID bit 0x02.
					config |= 0x22;
				} else {
					config |= 0x02;
				}
			}
			if (disableFormatCommand) {
				config |= 0x01;
			}
			buf = new byte[2];
			buf[0] = (byte) option;
			buf[1] = (byte) config;
			break;

		case 0x01:
			buf = new byte[26];
			buf[0] = (byte) option;

			// The key is copied from byte 1 onward and the version sits at byte 25, so the key
			// must be at most 24 bytes; a shorter key leaves zero padding before the version.
			for (int i = 1; i <= appDefaultKey.length; i += 1) {
				buf[i] = appDefaultKey[i - 1];
			}
			buf[25] = appDefaultKeyVersion;
			break;

		case 0x02:
			buf = new byte[userDefinedATS.length + 1];
			buf[0] = (byte) option;

			for (int i = 1; i <= userDefinedATS.length; i += 1) {
				buf[i] = userDefinedATS[i - 1];
			}
			break;

		case 0x03:
			buf = new byte[3];
			buf[0] = (byte) option;
			buf[1] = SAK1;
			buf[2] = SAK2;
			break;

		case 0x04:
			buf = new byte[3];
			buf[0] = (byte) option;
			buf[1] = (byte) 0x00;
			buf[2] = (byte) 0x00;
			break;
		case 0x05:
			// Bytes 1, 3, 5, 7 and 8 are never assigned and stay zero, as Java zero-fills new
			// arrays.
			buf = new byte[11];
			buf[0] = (byte) option;
			buf[2] = vcTypeIdentifier;
			buf[4] = pdCap1_2;
			buf[6] = pdCap2_2;
			buf[9] = pdCap2_5;
			buf[10] = pdCap2_6;
			break;
		case 0x06:
			// Only the first non-null source is used, checked in this order: vcIID, then
			// isoDFName, then the DAM name pair. The length byte is followed by the name at offset
			// 2, and a name longer than 16 bytes makes arraycopy throw.
			if (vcIID != null) {
				buf = new byte[18];
				buf[0] = (byte) option;
				buf[1] = (byte) vcIID.length;
				System.arraycopy(vcIID, 0, buf, 2, vcIID.length);
			} else if (isoDFName != null) {
				buf = new byte[18];
				buf[0] = (byte) option;
				buf[1] = (byte) isoDFName.length;
				System.arraycopy(isoDFName, 0, buf, 2, isoDFName.length);
			} else if ((oldIsoDFNameForDamApplication != null)
					&& (newIsoDFNameForDamApplication != null)) {
				buf = new byte[26];
				buf[0] = (byte) option;
				// Only the new DAM name is written; the old name is checked for null but never
				// copied.
				buf[1] = (byte) newIsoDFNameForDamApplication.length;
				System.arraycopy(newIsoDFNameForDamApplication, 0, buf, 2,
						newIsoDFNameForDamApplication.length);
			}
			break;

		}

		// Returns null if the option has no case, or if option 0x06 has no name set.
		return buf;
	}
	private static int[] decryptKey = {};

	// Decodes an obfuscated string constant from its packed 32-bit blocks.
	private static String decryptString(int[] data, int length) {
		// The shared BlowfishCipher fields serve as working state, so the lock keeps concurrent
		// callers from overwriting each other's values.
		synchronized (BlowfishCipher.lock) {
			char[] ch = new char[4];
			char[] str = new char[data.length << 1];
			int[] key = decryptKey.clone();
			BlowfishCipher.blockIndex = 0;
			while (BlowfishCipher.blockIndex < data.length) {
				ch[0] = (char) (data[BlowfishCipher.blockIndex] >> 16);
				ch[1] = (char) data[BlowfishCipher.blockIndex];
				ch[2] = (char) (data[BlowfishCipher.blockIndex + 1] >> 16);
				ch[3] = (char) data[BlowfishCipher.blockIndex + 1];
				BlowfishCipher.left = (ch[0] << 16) + ch[1];
				BlowfishCipher.right = (ch[2] << 16) + ch[3];
				BlowfishCipher.processBlock(key);
				for (int i = 0; i < 16; i++) {
					BlowfishCipher.right = BlowfishCipher.roundFunction(BlowfishCipher.left ^= key[i])
							^ BlowfishCipher.right;
					int swap = BlowfishCipher.left;
					BlowfishCipher.left = BlowfishCipher.right;
					BlowfishCipher.right = swap;
				}
				int swap = BlowfishCipher.left;
				BlowfishCipher.left = BlowfishCipher.right;
				BlowfishCipher.right = swap ^ key[16];
				BlowfishCipher.left ^= key[17];
				ch[0] = (char) (BlowfishCipher.left >>> 16);
				ch[1] = (char) BlowfishCipher.left;
				ch[2] = (char) (BlowfishCipher.right >>> 16);
				ch[3] = (char) BlowfishCipher.right;
				BlowfishCipher.processBlock(key);
				str[BlowfishCipher.blockIndex << 1] = ch[0];
				str[(BlowfishCipher.blockIndex << 1) + 1] = ch[1];
				str[(BlowfishCipher.blockIndex << 1) + 2] = ch[2];
				str[(BlowfishCipher.blockIndex << 1) + 3] = ch[3];
				// Each block reads two ints and writes four chars, so the output is two chars per
				// input int.
				BlowfishCipher.blockIndex += 2;
			}
			String strKey = new String(str, 0, length);
			return strKey;
		}
	}
}
