/*
 * Holds the key settings of a DESFire EV3 application: the EV2 settings plus a flag for deleting
 * the application with its master key and an EV3 flag byte. Settings come in three ways. The
 * constructors hand raw values or bytes to the superclass, createEV3ApplicationKeySettings decodes
 * a response byte by byte, and the nested Builder collects checked values and copies them into a
 * fresh instance through setters in build. toByteArray starts from the EV2 encoding and may append
 * the EV3 flag byte and four key set bytes. The builder's error messages come from decodeString,
 * which guards a shared counter with a lock.
 */
package com.ralvelor.nfclib.desfire;

import com.charshuffle.state.CharShuffle;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * This class is to handle the Application Master key setting and Application Key Settings of a MIFARE DESFire EV3 Application
 */
public class EV3ApplicationKeySettings extends EV2ApplicationKeySettings {

	/**
	 * Written as bit 0x10 of the EV3 flag byte by toByteArray; build copies it in through the
	 * package-private setter.
	 */
	protected boolean appDeletionWithAppMasterKey;

	/**
	 * Leaves every field at its default so the static factory and Builder.build can fill them one
	 * setter at a time.
	 */
	EV3ApplicationKeySettings() {
		
	}
	
	/**
	 * All seven raw setting bytes go unchanged to the superclass constructor.
	 */
	public EV3ApplicationKeySettings(byte appMasterKeySettings,
			byte appKeyChangeAccessRightsControl, byte maxNumberOfAppKeys,
			byte keyTypeAppKeys, byte configurationChangeable, byte isoFileIdentifier, byte configurationCreatedByPKI) {
		super(appMasterKeySettings, appKeyChangeAccessRightsControl, maxNumberOfAppKeys, keyTypeAppKeys, configurationChangeable, isoFileIdentifier, configurationCreatedByPKI);
	}

	/**
	 * Parsing here is left to the superclass, unlike createEV3ApplicationKeySettings, which
	 * decodes the bytes itself.
	 */
	public EV3ApplicationKeySettings(byte[] bytes) {
		super(bytes);
	}

	/**
	 * Method to create new instance of EV3ApplicationKeySettings from the bytes
	 *
	 * @param bytes Get application key settings from bytes
	 */
	static EV3ApplicationKeySettings createEV3ApplicationKeySettings(byte[] bytes) {

		// The input must hold at least two bytes, or indexing bytes[1] throws; bytes past the
		// sixth are ignored.
		EV3ApplicationKeySettings appKeySettings = new EV3ApplicationKeySettings();

		// Only the low nibble of byte 0 holds the four flag bits; the high nibble is read
		// separately below.
		byte appMasterKeySettings = (byte) (bytes[0] & 0x0F);

		if ((appMasterKeySettings & 0x08) == 0x08) {
			appKeySettings.setAppKeySettingsChangeable(true);
		} else {
			appKeySettings.setAppKeySettingsChangeable(false);
		}

		if ((appMasterKeySettings & 0x01) == 0x01) {
			appKeySettings.setAppMasterKeyChangeable(true);
		} else {
			appKeySettings.setAppMasterKeyChangeable(false);
		}

		// Bits 0x02 and 0x04 are inverted: a set bit means no authentication is needed. For
		// example, byte 0 = 0xE9 gives low nibble 0x09, so both settings changeable and master key
		// changeable are true, and both authentication settings are true.
		if ((appMasterKeySettings & 0x02) == 0x02) {
			appKeySettings.setAuthenticationRequiredForFileManagement(false);
		} else {
			appKeySettings.setAuthenticationRequiredForFileManagement(true);
		}

		if ((appMasterKeySettings & 0x04) == 0x04) {
			appKeySettings.setAuthenticationRequiredForFileConfigurationData(false);
		} else {
			appKeySettings.setAuthenticationRequiredForFileConfigurationData(true);
		}

		// With byte 0 = 0xE9 this gives (0xE0 >> 4) & 0x0F = 0x0E. The extra mask removes the sign
		// bits that the shift brings in.
		appKeySettings.appKeyChangeAccessRight = (byte) (((bytes[0] & 0xF0) >> 4) & 0x0F);

		// The low nibble of byte 1 is the key count, and the key type is derived from the whole of
		// byte 1.
		appKeySettings.setMaxNumberOfApplicationKeys((byte) (bytes[1] & 0x0F));
		appKeySettings.setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(bytes[1]));

		// Set to false whatever the input bytes hold.
		appKeySettings.setIsoFileIdentifierPresent(false);

		// Each optional trailing byte is read only when the array is long enough. A four-byte
		// input sets the key set version and marks key sets as enabled with the count from byte 3.
		// Max key size and roll access right then keep their defaults.
		if(bytes.length >= 3)
			appKeySettings.setActiveKeySetVersion(bytes[2]);
		if(bytes.length >= 4) {
			appKeySettings.setApplicationKeySets(true);
			appKeySettings.setNumberOfKeySets(bytes[3]);
		}
		if(bytes.length >= 5)
			appKeySettings.setMaxKeySize(bytes[4]);
		// Only the low three bits of byte 5 are kept.
		if(bytes.length >= 6)
			appKeySettings.setRollKeysetAccessRight((byte) (bytes[5] & 0x07));

		return appKeySettings;
	}

	public boolean isAppDeletionWithAppMasterKey() {
		return appDeletionWithAppMasterKey;
	}

	void setAppDeletionWithAppMasterKey(boolean appDeletionWithAppMasterKey) {
		this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
	}

	/**
     * Method to convert EV3ApplicationKeySettings to byte array
	 *
	 * @return byte array version of this EV3ApplicationKeySettings
	 */
	@Override
	public byte[] toByteArray() {

		// The EV2 encoding is the base, and the EV3 data is appended after it.
		byte[] bytes = super.toByteArrayEV2();

		boolean needsExtra = false;

		// Bit 0x10 of byte 1 says an EV3 flag byte follows, so it is set exactly when any of the
		// four options is on.
		if(applicationCapabilityData || applicationVCKeys || applicationKeySets || appDeletionWithAppMasterKey) {
			needsExtra = true;
			bytes[1] |= 0x10;
		}

		// Each int is cast to a byte, keeping its low 8 bits. With the builder defaults this is
		// {0x00, 0x02, 0x18, 0x00}.
		byte[] extra = new byte[] {(byte) activeKeySetVersion, (byte) numberOfKeySets, (byte) maxKeySize, rollKeysetAccessRight};

		byte ev3Flags = 0;
		if(appDeletionWithAppMasterKey)
			ev3Flags |= 0x10;
		if(applicationCapabilityData)
			ev3Flags |= 0x04;
		if(applicationVCKeys)
			ev3Flags |= 0x02;
		boolean hasExtra = false;
		// The four key set bytes are appended only when key sets are enabled. With only app
		// deletion on, the result is the EV2 bytes plus the single flag byte 0x10. With key sets
		// on, the flag byte 0x01 is followed by the four extra bytes.
		if(applicationKeySets) {
			ev3Flags |= 0x01;
			hasExtra = true;
		}

		// append to EV2 bytes
		if(needsExtra)
			if (hasExtra)
				bytes = CustomModules.getUtility().append(new byte[][] { bytes, new byte[] {ev3Flags}, extra });
			else
				bytes = CustomModules.getUtility().append(new byte[][] { bytes, new byte[] {ev3Flags} });

		// When no option is set, this is the EV2 encoding unchanged.
		return bytes;
	}

	/**
	 * Builder class for EV3ApplicationKeySettings
	 *
	 */
	public static class Builder extends EV1ApplicationKeySettings.Builder {

		// encoded source characters for decodeString
		private static char[] encodedChars = {};

		private boolean applicationCapabilityData;

		private boolean applicationVCKeys;

		private boolean applicationKeySets;

		private int activeKeySetVersion;

		private int numberOfKeySets;

		private int maxKeySize;

		private byte rollKeysetAccessRight;

		private boolean appDeletionWithAppMasterKey;

		/**
		 * The default of 2 key sets equals the smallest value setNumberOfKeySets accepts, and 24
		 * equals the largest key size setMaxKeySize accepts.
		 */
		public Builder() {
			applicationCapabilityData = false;
			applicationVCKeys = false;
			applicationKeySets = false;
			activeKeySetVersion = 0;
			numberOfKeySets = 2;
			maxKeySize = 24;
			rollKeysetAccessRight = 0;
			appDeletionWithAppMasterKey = false;
		}

		/**
		 * If application keyset = <code>false</code>, this value has no effect<br/>
		 * If application keyset = <code>true</code>, this value must be at least 2 and not more than 0x10.<br/>
		 * This Method will throw {@link UsageException} if above value is not inside this range.<br/>
		 *
		 * @param numberOfKeySets int value between 0x02 and 0x10
		 * @throws UsageException if <i>numberOfKeySets</i> lower than 0x02 or higher than 0x10
		 */
		public Builder setNumberOfKeySets(int numberOfKeySets) {
			// The bounds are inclusive, so 0x10 passes and 0x11 throws. The check runs whether or
			// not key sets are enabled.
			if (numberOfKeySets < 0x02 || numberOfKeySets > 0x10) {
				throw new UsageException(decodeString(false, new int[]{}, "").intern());
			}
			this.numberOfKeySets = numberOfKeySets;
			return this;
		}

		/**
		 * Sets the maximum size of the keys to be used for this application<br/>
		 * This Method will throw {@link UsageException} if key size is greater than 24.<br/>
		 * Default value is <b>24</b><br/>
		 *
		 * @param maxKeySize maximum key size, not greater than 24
		 * @throws UsageException if input <b>maxKeySize</b> is greater than 24
		 */
		public Builder setMaxKeySize(int maxKeySize) {
			if (maxKeySize > 24) {
				throw new UsageException(decodeString(false, new int[]{}, "").intern());
			}
			this.maxKeySize = maxKeySize;
			return this;
		}

		/**
		 * Whether Application capability data supported or not
		 * @param flag applicationCapabilityData boolean flag
		 *
		 */
		public Builder setApplicationCapabilityData(boolean flag) {
			applicationCapabilityData = flag;
			return this;
		}

		/**
		 * Whether Application VC keys are used or not
		 * @param flag applicationVCKeys boolean flag
		 *
		 */
		public Builder setApplicationVCKeys(boolean flag) {
			applicationVCKeys = flag;
			return this;
		}

		/**
		 *
		 * @param applicationKeySets boolean flag
		 */
		public Builder setApplicationKeySets(boolean applicationKeySets) {
			this.applicationKeySets = applicationKeySets;
			return this;
		}

		/**
		 *
		 * @param activeKeySetVersion 1 byte
		 */
		public Builder setActiveKeySetVersion(int activeKeySetVersion) {
			// Writes the same field as setApplicationKeySetVersion, so the later call of the two
			// wins.
			this.activeKeySetVersion = activeKeySetVersion;
			return this;
		}

		/**
		 * Sets the active key set version
		 *
		 * @param applicationKeySetVersion 1 byte
		 */
		public Builder setApplicationKeySetVersion(int applicationKeySetVersion) {
			this.activeKeySetVersion = applicationKeySetVersion;
			return this;
		}

		/**
		 *
		 * @param rollKeysetAccessRight 1 byte
		 */
		public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
			// Stored unmasked; toByteArray writes it in full as the last of the four key set
			// bytes.
			this.rollKeysetAccessRight = rollKeysetAccessRight;
			return this;
		}

		/**
		 *
		 * @param appDeletionWithAppMasterKey boolean flag
		 */
		public Builder setAppDeletionWithAppMasterKey(boolean appDeletionWithAppMasterKey) {
			this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
			return this;
		}

		/**
		 * These overrides only narrow the return type so that chained calls keep the EV3 Builder
		 * and reach build below.
		 */
		@Override
		public Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
			super.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return this;
		}

		@Override
		public Builder setMaxNumberOfApplicationKeys(int maxNoOfApplicationKeys) {
			super.setMaxNumberOfApplicationKeys(maxNoOfApplicationKeys);
			return this;
		}

		@Override
		public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
			super.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			return this;
		}

		@Override
		public Builder setAppKeySettingsChangeable(boolean configChangeable) {
			super.setAppKeySettingsChangeable(configChangeable);
			return this;
		}

		@Override
		public Builder setAppMasterKeyChangeable(boolean isChangeable) {
			super.setAppMasterKeyChangeable(isChangeable);
			return this;
		}

		@Override
		public Builder setAuthenticationRequiredForFileManagement(boolean authenticationRequiredForFileManagement) {
			super.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			return this;
		}

		@Override
		public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequiredForDirectoryConfigurationData) {
			super.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			return this;
		}

		@Override
		public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
			super.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			return this;
		}

		@Override
		public EV3ApplicationKeySettings build() {
			
			// The product is built fresh on every call, so one builder can produce several
			// independent instances.
			EV3ApplicationKeySettings ev3ApplicationKeySettings = new EV3ApplicationKeySettings();

			ev3ApplicationKeySettings.setApplicationVCKeys(applicationVCKeys);
			ev3ApplicationKeySettings.setApplicationKeySets(applicationKeySets);
			ev3ApplicationKeySettings.setApplicationCapabilityData(applicationCapabilityData);

			ev3ApplicationKeySettings.setActiveKeySetVersion(activeKeySetVersion);
			ev3ApplicationKeySettings.setNumberOfKeySets(numberOfKeySets);
			ev3ApplicationKeySettings.setMaxKeySize(maxKeySize);
			ev3ApplicationKeySettings.setRollKeysetAccessRight(rollKeysetAccessRight);

			ev3ApplicationKeySettings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			// The directory configuration flag held by the builder feeds the file configuration
			// setting of the product.
			ev3ApplicationKeySettings.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			ev3ApplicationKeySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);
			ev3ApplicationKeySettings.setAppMasterKeyChangeable(appMasterKeyChangeable);
			ev3ApplicationKeySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			ev3ApplicationKeySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			ev3ApplicationKeySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);

			ev3ApplicationKeySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);

			ev3ApplicationKeySettings.setAppDeletionWithAppMasterKey(appDeletionWithAppMasterKey);

			return ev3ApplicationKeySettings;
		}

		/**
		 * Decodes an encoded string from the shared character table.
		 */
		private static String decodeString(boolean reverse, int[] params, String flags) {
			// Any Throwable, including a checked exception from getBytes, is rethrown unchecked
			// through sneakyThrow.
			try {
				byte[] flagBytes = flags != null ? flags.getBytes("") : null;
				String result;
				// The loops count with the static CharShuffle.index, so every caller must hold
				// CharShuffle.lock or concurrent loops would overwrite the shared counter.
				synchronized (CharShuffle.lock) {
					// params holds offset, length, shift and rotation in that order. length
					// characters are copied from encodedChars starting at offset.
					int offset = params[0];
					int length = params[1];
					int shift = params[2];
					int rotation = params[3];
					char[] chars = new char[length];
					System.arraycopy(encodedChars, offset, chars, 0, length);

					// Each output character is twice the input character, plus one where that flag
					// byte is 1, minus the previous output character. This chains every position
					// to the one before it.
					if (flagBytes != null) {
						char[] decoded = new char[length];
						CharShuffle.index = 0;
						char previous = '\0';
						while (CharShuffle.index < length) {
							if (flagBytes[CharShuffle.index] == 1) {
								decoded[CharShuffle.index] = (char) ((chars[CharShuffle.index] << 1) + 1 - previous);
							} else {
								decoded[CharShuffle.index] = (char) ((chars[CharShuffle.index] << 1) - previous);
							}
							previous = decoded[CharShuffle.index];
							CharShuffle.index++;
						}
						chars = decoded;
					}

					// A left rotation by rotation places. For length 5 and rotation 2, "abcde"
					// becomes "cdeab": the first two characters move to index 3 and the rest move
					// to the front.
					if (rotation > 0) {
						char[] copy = new char[length];
						System.arraycopy(chars, 0, copy, 0, length);
						int tailStart = length - rotation;
						System.arraycopy(copy, 0, chars, tailStart, rotation);
						System.arraycopy(copy, rotation, chars, 0, tailStart);
					}

					// Reversal comes after rotation, so swapping the two steps changes the result.
					if (reverse) {
						char[] reversed = new char[length];
						CharShuffle.index = 0;
						while (CharShuffle.index < length) {
							reversed[CharShuffle.index] = chars[length - CharShuffle.index - 1];
							CharShuffle.index++;
						}
						chars = reversed;
					}

					// params[2] is the same value as shift, so every character is lowered by
					// shift.
					if (shift > 0) {
						CharShuffle.index = 0;
						while (CharShuffle.index < length) {
							chars[CharShuffle.index] = (char) (chars[CharShuffle.index] - params[2]);
							CharShuffle.index++;
						}
					}

					result = new String(chars);
				}
				return result;
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}

		// rethrows any throwable without declaring it
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// The unchecked generic cast lets the original throwable leave the method without
			// being wrapped or declared.
			throw (T) thrown;
		}
	}

}
