/*
 * Parses the two key settings bytes into fields, and toByteArray packs the fields back into the
 * same layout. The two authentication flags are stored inverted: true means the card bit is clear.
 * Bit 4 of byte 2 is not kept, and key type bits 11 come back as 00. Builder fills a blank
 * instance through the package-private setters.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;

/**
 * The two key settings bytes of a DESFire EV1 application. Byte 1: bit 3 settings changeable, bit
 * 2 directory listing and file configuration without authentication, bit 1 file creation and
 * deletion without authentication, bit 0 master key changeable, high nibble the key change access
 * right. Byte 2: low nibble the number of keys, bit 5 ISO file identifiers, bits 7-6 the key type.
 */
public class EV1ApplicationKeySettings {
	/**
	 * The byte constructor stores 0..15 here, and toByteArray uses only the low nibble.
	 */
	protected byte appKeyChangeAccessRight;
	protected boolean appKeySettingsChangeable;
	protected boolean appMasterKeyChangeable;
	/**
	 * True when bit 1 of byte 1 is clear, that is, when creating and deleting files needs
	 * authentication.
	 */
	protected boolean authenticationRequiredForFileManagement;
	/**
	 * True when bit 2 of byte 1 is clear.
	 */
	protected boolean authenticationRequiredForDirectoryConfigurationData;
	protected boolean isoFileIdentifierPresent;
	/**
	 * The default when nothing sets it. It is also what key type bits 00 and 11 decode to.
	 */
	protected KeyType keyTypeOfApplicationKeys = KeyType.TWO_KEY_THREEDES;
	/**
	 * toByteArray keeps only the low four bits, so 16 would encode as 0.
	 */
	protected int maxNumberOfApplicationKeys;

	/**
	 * Leaves every flag false, the counts zero and the key type TWO_KEY_THREEDES. Builder.build
	 * then fills it through the setters.
	 */
	EV1ApplicationKeySettings() {
	}

	public EV1ApplicationKeySettings(byte appKeySetting1, byte appKeySetting2) {
		// The mask removes the sign extension of the shift, so a negative byte such as 0xF0 still
		// gives 15.
		appKeyChangeAccessRight = (byte) ((appKeySetting1 >> 4) & 0x0F);
		appKeySettingsChangeable = (appKeySetting1 & 0x08) != 0;
		// Inverted sense. For example, byte 0x0B (bits 3, 1 and 0 set) gives settings changeable,
		// directory data needing authentication, file management without authentication and master
		// key changeable.
		authenticationRequiredForDirectoryConfigurationData = (appKeySetting1 & 0x04) == 0;
		authenticationRequiredForFileManagement = (appKeySetting1 & 0x02) == 0;
		appMasterKeyChangeable = (appKeySetting1 & 0x01) != 0;
		// For example, byte 0x85 gives five keys, no ISO identifiers and AES128.
		maxNumberOfApplicationKeys = appKeySetting2 & 0x0F;
		isoFileIdentifierPresent = (appKeySetting2 & 0x20) != 0;
		keyTypeOfApplicationKeys = getKeyTypeBaseOnKeySettingBytes(appKeySetting2);
	}

	/**
	 * Reads only the first two elements; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public EV1ApplicationKeySettings(byte[] value) {
		this(value[0], value[1]);
	}

	static KeyType getKeyTypeBaseOnKeySettingBytes(byte keySetting2) {
		// The mask strips the sign bits of a negative byte, so 0x85 gives 2 (AES128) and 0xC0
		// gives 3 (the default case).
		switch ((keySetting2 >> 6) & 0x03) {
		case 1:
			return KeyType.THREE_KEY_THREEDES;
		case 2:
			return KeyType.AES128;
		default:
			return KeyType.TWO_KEY_THREEDES;
		}
	}

	public byte[] toByteArray() {
		// Bits above the low nibble are shifted out of the byte by the cast.
		byte setting1 = (byte) (appKeyChangeAccessRight << 4);
		if (appKeySettingsChangeable)
			setting1 |= 0x08;
		// The bit is set when authentication is not required, mirroring the constructor. A default
		// Builder therefore yields {0x06, 0x00}.
		if (!authenticationRequiredForDirectoryConfigurationData)
			setting1 |= 0x04;
		if (!authenticationRequiredForFileManagement)
			setting1 |= 0x02;
		if (appMasterKeyChangeable)
			setting1 |= 0x01;
		byte setting2 = (byte) (maxNumberOfApplicationKeys & 0x0F);
		if (isoFileIdentifierPresent)
			setting2 |= 0x20;
		// Any other key type, TWO_KEY_THREEDES included, leaves bits 7-6 at 00.
		if (keyTypeOfApplicationKeys == KeyType.THREE_KEY_THREEDES)
			setting2 |= 0x40;
		else if (keyTypeOfApplicationKeys == KeyType.AES128)
			setting2 |= (byte) 0x80;
		return new byte[] { setting1, setting2 };
	}

	void setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
		this.appKeyChangeAccessRight = appKeyChangeAccessRight;
	}

	void setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
		this.appKeySettingsChangeable = appKeySettingsChangeable;
	}

	void setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
		this.appMasterKeyChangeable = appMasterKeyChangeable;
	}

	void setAuthenticationRequiredForFileManagement(boolean authenticationRequiredForFileManagement) {
		this.authenticationRequiredForFileManagement = authenticationRequiredForFileManagement;
	}

	/**
	 * Writes the directory configuration data flag; build passes that flag through here.
	 */
	void setAuthenticationRequiredForFileConfigurationData(boolean authenticationRequired) {
		this.authenticationRequiredForDirectoryConfigurationData = authenticationRequired;
	}

	void setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
		this.isoFileIdentifierPresent = isoFileIdentifierPresent;
	}

	void setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
		this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
	}

	void setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
		this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
	}

	/**
	 * Collects the settings and builds the object.
	 */
	public static class Builder {
		protected byte appKeyChangeAccessRight;
		protected boolean appKeySettingsChangeable;
		protected boolean appMasterKeyChangeable;
		protected boolean authenticationRequiredForFileManagement;
		protected boolean authenticationRequiredForDirectoryConfigurationData;
		protected boolean isoFileIdentifierPresent;
		/**
		 * Same default as the parsed object, so an unset key type encodes as 00.
		 */
		protected KeyType keyTypeOfApplicationKeys = KeyType.TWO_KEY_THREEDES;
		protected int maxNumberOfApplicationKeys;

		public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
			this.appKeyChangeAccessRight = appKeyChangeAccessRight;
			return this;
		}

		public Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
			this.appKeySettingsChangeable = appKeySettingsChangeable;
			return this;
		}

		public Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
			this.appMasterKeyChangeable = appMasterKeyChangeable;
			return this;
		}

		public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequired) {
			this.authenticationRequiredForDirectoryConfigurationData = authenticationRequired;
			return this;
		}

		public Builder setAuthenticationRequiredForFileManagement(boolean authenticationRequiredForFileManagement) {
			this.authenticationRequiredForFileManagement = authenticationRequiredForFileManagement;
			return this;
		}

		public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
			this.isoFileIdentifierPresent = isoFileIdentifierPresent;
			return this;
		}

		public Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
			this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
			return this;
		}

		public Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
			this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
			return this;
		}

		/**
		 * Each call returns a new object from the current values, so the builder can be used
		 * again.
		 */
		public EV1ApplicationKeySettings build() {
			EV1ApplicationKeySettings settings = new EV1ApplicationKeySettings();
			settings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			settings.setAppKeySettingsChangeable(appKeySettingsChangeable);
			settings.setAppMasterKeyChangeable(appMasterKeyChangeable);
			settings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			settings.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			settings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			settings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			settings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			return settings;
		}
	}
}
