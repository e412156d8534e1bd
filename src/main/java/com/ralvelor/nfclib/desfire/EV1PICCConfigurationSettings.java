/*
 * Holds one of three PICC configuration choices and encodes it as a payload whose first byte is
 * the option number. Each setter overwrites option, so only the choice set last is serialised.
 */
package com.ralvelor.nfclib.desfire;

public class EV1PICCConfigurationSettings {
	boolean useRandomID=false, disableFormatCommand = false;
	byte appDefaultKeyVersion;
	byte[] appDefaultKey, userDefinedATS;
	byte option;

	public void setRandomIDAndFormatConfiguration(boolean useRandomID,
			boolean disableFormatCommand) {
		this.useRandomID = useRandomID;
		this.disableFormatCommand = disableFormatCommand;
		this.option = 0;
	}

	public void setAppDefaultKey(byte[] appDefaultKey,
			byte appDefaultKeyVersion) {
		this.appDefaultKey = appDefaultKey;
		this.appDefaultKeyVersion = appDefaultKeyVersion;
		this.option = 1;
	}

	public void setATS(byte[] userDefinedATS) {
		this.userDefinedATS = userDefinedATS;
		this.option = 2;
	}

	/**
	 * When no setter has been called, option keeps its default of 0 and the result is {0, 0}.
	 */
	byte[] toByteArray() {
		byte[] result = null;

		if (this.option == 0) {
			byte config = 0;
			if (this.useRandomID)
				config |= 2;
			if (this.disableFormatCommand)
				config |= 1;
			result = new byte[] { this.option, config };
		}

		if (this.option == 1) {
			// Option byte, then a 24-byte key area that stays zero-padded after shorter keys, then
			// the version at index 25.
			result = new byte[1 + 8 * 3 + 1];
			result[0] = this.option;
			for (int i = 1; i <= appDefaultKey.length; i++)
				result[i] = appDefaultKey[i - 1];
			result[result.length - 1] = appDefaultKeyVersion;
		}

		if (this.option == 2) {
			result = new byte[1 + userDefinedATS.length];
			result[0] = this.option;
			for (int i = 1; i <= userDefinedATS.length; i++)
				result[i] = userDefinedATS[i - 1];
		}
		return result;
	}
}
