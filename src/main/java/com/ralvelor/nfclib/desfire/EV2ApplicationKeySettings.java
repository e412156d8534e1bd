package com.ralvelor.nfclib.desfire;

import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.charshuffle.XorDecodeState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Class for getting/setting application key settings for
 * DESFire EV2 cards.
 *
 */
public class EV2ApplicationKeySettings extends EV1ApplicationKeySettings {

	/**
	 * Says if optional application capability data is present
	 */
	protected boolean applicationCapabilityData;
	/**
	 * Says if virtual cards support is present
	 */
	protected boolean applicationVCKeys;
	/**
	 * Says if application key sets support is present
	 */
	protected boolean applicationKeySets;


	/**
	 * The currently active key set version
	 */
	protected int activeKeySetVersion;

	/**
	 * The number of supported key sets, including key set 0. For an
	 * application without a key set list, this value is 0. Range: 2-16 or 0
	 * respectively
	 */
	protected int numberOfKeySets;

	/**
	 * The maximum size of a key entry within the application key sets
	 */
	protected int maxKeySize;
	/**
	 * The access right to activate the next application key set
	 */
	protected byte rollKeysetAccessRight;

	protected static final byte KEYSETTING3_PRESENT = (byte) 0x10;

	EV2ApplicationKeySettings() {
		applicationCapabilityData = false;
		applicationVCKeys = false;
	}

	/**
	 * Constructor.
	 *
	 * @param appKeySetting1
	 *            Key Setting 1
	 * @param appKeySetting2
	 *            Key Setting 2
	 * @param appKeySetting3
	 * 			  Key Setting 3
	 * @param activeKeySetVersion
	 * 		      The currently active key set version
	 * @param numberOfKeySets
	 * 		     	the number of supported key sets, including key set 0.
	 * @param maxKeySize
	 * 		        The maximum size of a key entry within the application key sets
	 * @param rollKeysetAccessRight
	 * 		    The access right to activate the next application key set
	 *
	 */
	public EV2ApplicationKeySettings(byte appKeySetting1, byte appKeySetting2,
									byte appKeySetting3, byte activeKeySetVersion,
									byte numberOfKeySets, byte maxKeySize,
									byte rollKeysetAccessRight) {

		super(appKeySetting1, appKeySetting2);
		// initialize EV2 optional key setting bytes
		this.applicationCapabilityData = false;
		this.applicationVCKeys = false;

		if ((appKeySetting2 & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT) {
			setApplicationKeySets((appKeySetting3 & 0x01) == 0x01);
			setApplicationVCKeys((appKeySetting3 & 0x02) == 0x02);
			setApplicationCapabilityData((appKeySetting3 & 0x04) == 0x04);
		}

		if(isApplicationKeySetsSet() == true){
			setActiveKeySetVersion(activeKeySetVersion);
			setNumberOfKeySets(numberOfKeySets);
			setMaxKeySize(maxKeySize);
			setRollKeysetAccessRight(rollKeysetAccessRight);
		}
	}

	/**
	 * Constructor.
	 * @param value
	 *            Key settings from card.
	 *
	 */
	public EV2ApplicationKeySettings(byte[] value) {

		// Set in EV1ApplicationKeySettings
		super(value);

		// initialize EV2 optional key setting bytes
		this.applicationCapabilityData = false;
		this.applicationVCKeys = false;

		if ((value[1] & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT) {
			if (value.length >= 3) {
				setApplicationKeySets((value[2] & 0x01) == 0x01);
				setApplicationVCKeys((value[2] & 0x02) == 0x02);
				setApplicationCapabilityData((value[2] & 0x04) == 0x04);
			}
		}

		if(isApplicationKeySetsSet() == true && value.length >= 4) {
				setActiveKeySetVersion(value[3]);
		}
		if(isApplicationKeySetsSet() == true && value.length >= 5) {
			 setNumberOfKeySets(value[4]);
		}

		if(isApplicationKeySetsSet() == true && value.length >= 6) {
			setMaxKeySize(value[5]);
		}

		if(isApplicationKeySetsSet() == true && value.length >= 7) {
			setRollKeysetAccessRight((byte)(value[6] & 0x07));
		}
	}

	/**
	 * This Method will be called to create a EV2ApplicationKeySettings object
	 * from the given key settings bytes.
	 *
	 * @param ApplicationKeySettingsBytes the key settings bytes
	 * @return EV2ApplicationKeySettings object
	 */
	static EV2ApplicationKeySettings createEV2ApplicationKeySettings(byte[] ApplicationKeySettingsBytes) {
		EV2ApplicationKeySettings obj = null;
		obj = new EV2ApplicationKeySettings();

		byte keySettingByte1 = (byte) (ApplicationKeySettingsBytes[0] & 0x0F);
		if((keySettingByte1 & 8) == 8){
			obj.setAppKeySettingsChangeable(true);
		}else{
			obj.setAppKeySettingsChangeable(false);
		}

		if( (keySettingByte1 & 1) == 1){
			obj.setAppMasterKeyChangeable(true);
		}else{
			obj.setAppMasterKeyChangeable(false);
		}

		if((keySettingByte1 & 2) == 2){
			obj.setAuthenticationRequiredForFileManagement(false);
		}else{
			obj.setAuthenticationRequiredForFileManagement(true);
		}

		if((keySettingByte1 & 4) == 4){
			obj.setAuthenticationRequiredForFileConfigurationData(false);
		}else{
			obj.setAuthenticationRequiredForFileConfigurationData(true);
		}

		obj.appKeyChangeAccessRight = (byte)((ApplicationKeySettingsBytes[0] & 0xF0) >> 4 & 0x0F);


		obj.setMaxNumberOfApplicationKeys((byte)(ApplicationKeySettingsBytes[1] & 0x0F));


		obj.setKeyTypeOfApplicationKeys(    getKeyTypeBaseOnKeySettingBytes(ApplicationKeySettingsBytes[1])    );
		obj.setIsoFileIdentifierPresent(false);

		if (ApplicationKeySettingsBytes.length >= 3) {
			obj.setActiveKeySetVersion(ApplicationKeySettingsBytes[2]);
		}
		if (ApplicationKeySettingsBytes.length >= 4) {
			obj.setApplicationKeySets(true);
			obj.setNumberOfKeySets(ApplicationKeySettingsBytes[3]);
		}

		if (ApplicationKeySettingsBytes.length >= 5) {
			obj.setMaxKeySize(ApplicationKeySettingsBytes[4]);
		}

		if (ApplicationKeySettingsBytes.length >= 6) {
			obj.setRollKeysetAccessRight((byte)(ApplicationKeySettingsBytes[5] & 0x07));
		}
		return obj;
	}


	/**
	 * @return the applicationCapabilityData
	 */
	public boolean isApplicationCapabilityDataSet() {
		return applicationCapabilityData;
	}

	/**
	 * @param applicationCapabilityData the applicationCapabilityData to set
	 */
	void setApplicationCapabilityData(boolean applicationCapabilityData) {
		this.applicationCapabilityData = applicationCapabilityData;
	}

	/**
	 * @return the applicationVCKeys
	 */
	public boolean isApplicationVCKeysSet() {
		return applicationVCKeys;
	}

	/**
	 * @param applicationVCKeys the applicationVCKeys to set
	 */
	void setApplicationVCKeys(boolean applicationVCKeys) {
		this.applicationVCKeys = applicationVCKeys;
	}

	/**
	 * @return the applicationKeySets
	 */
	public boolean isApplicationKeySetsSet() {
		return applicationKeySets;
	}

	/**
	 * @param applicationKeySets the applicationKeySets to set
	 */
	void setApplicationKeySets(boolean applicationKeySets) {
		this.applicationKeySets = applicationKeySets;
	}

	/**
	 * @return the activeKeySetVersion
	 */
	public int getActiveKeySetVersion() {
		return activeKeySetVersion;
	}

	/**
	 * @return the activeKeySetVersion
	 */
	int getApplicationKeySetVersion() {
		return activeKeySetVersion;
	}

	/**
	 * @param activeKeySetVersion the activeKeySetVersion to set
	 */
	void setActiveKeySetVersion(int activeKeySetVersion) {
		this.activeKeySetVersion = activeKeySetVersion;
	}

	/**
	 * @return the numberOfKeySets
	 */
	public  int getNumberOfKeySets() {
		return numberOfKeySets;
	}

	/**
	 * @param numberOfKeySets the numberOfKeySets to set
	 */
	void setNumberOfKeySets( int numberOfKeySets) {
		this.numberOfKeySets = numberOfKeySets;
	}

	/**
	 * @return the maxKeySize
	 */
	public int getMaxKeySize() {
		return maxKeySize;
	}

	/**
	 * @param maxKeySize the maxKeySize to set
	 */
	void setMaxKeySize(int maxKeySize) {
		this.maxKeySize = maxKeySize;
	}

	/**
	 * @return the rollKeysetAccessRight
	 */
	public byte getRollKeysetAccessRight() {
		return rollKeysetAccessRight;
	}

	/**
	 * @param rollKeysetAccessRight the rollKeysetAccessRight to set
	 */
	void setRollKeysetAccessRight(byte rollKeysetAccessRight) {
		this.rollKeysetAccessRight = rollKeysetAccessRight;
	}

	public byte [] toByteArrayEV2()
	{
		return super.toByteArray();
	}


	/**
	 * Method to return the application key settings as
	 * an array of bytes.
	 *
	 * @return Array of bytes of key settings.
	 */
	 @Override
	 public byte[] toByteArray() {
		boolean optional = false;
		byte[] array = super.toByteArray();
		if ((applicationCapabilityData == true)|| (applicationVCKeys == true) || (applicationKeySets == true)) {
			array[1] |= KEYSETTING3_PRESENT;
			optional = true;
		}
		byte[] keySetData =  {
			(byte) activeKeySetVersion,
			(byte) numberOfKeySets,
			(byte) maxKeySize,
			rollKeysetAccessRight };

		byte option = 0;
		if (applicationCapabilityData == true) {
			option |= (byte) 0x04;
		}
		if (applicationVCKeys == true) {
			option |= (byte) 0x02;
		}
		boolean hasKeyset = false;
		if (applicationKeySets == true) {
			option |= (byte) 0x01;
			hasKeyset = true;
		}
		if (optional == true) {
			if(hasKeyset == true)
				array = CustomModules.getUtility().append(new byte[][]{array, new byte[]{option}, keySetData});
			else
				array = CustomModules.getUtility().append(new byte[][]{array, new byte[]{option}});
		}

		return array;
	 }

	/**
	 * Class to build the <code> EV2ApplicationKeySettings </code> object for
	 * EV2 card.
	 *
	 */
	 public static class Builder extends EV1ApplicationKeySettings.Builder {

		/**
		 * Say if optional application capability data is present
		 */
		private boolean applicationCapabilityData;
		/**
		 * Say if virtual cards support is present
		 */
		private boolean applicationVCKeys;
		/**
		 * Say if application key sets support is present
		 */
		private boolean applicationKeySets;

		/**
		 * The currently active key set version
		 */
		private int activeKeySetVersion;

		/**
		 * The number of supported key sets, including key set 0. For an
		 * application without a key set list, this value is 0. Range: 2-16 or 0
		 * respectively
		 */
		private int numberOfKeySets;

		/**
		 * The maximum size of a key entry within the application key sets
		 */
		private int maxKeySize;
		/**
		 * The access right to activate the next application key set
		 */
		private byte rollKeysetAccessRight;

		public Builder() {
			applicationCapabilityData = false;
			applicationVCKeys = false;
			applicationKeySets = false;
			activeKeySetVersion = 0;
			numberOfKeySets = 2;
			maxKeySize = 0x18;
			rollKeysetAccessRight = 0;
		}

		/**
		 * sets the code to change key settings
		 * @param appKeyChangeAccessRight the appKeyChangeAccessRight to set
		 * @return this object
		 */
		@Override
		public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
			super.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			return this;
		}

		/**
		 * sets if key settings may be changed
		 * @param appKeySettingsChangeable the appKeySettingsChangeable to set
		 * @return this object
		 */
		@Override
		public Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
			super.setAppKeySettingsChangeable(appKeySettingsChangeable);
			return this;
		}

		/**
		 * sets if application master key can be changed
		 * @param appMasterKeyChangeable the appMasterKeyChangeable to set
		 * @return this object
		 */
		@Override
		public Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
			super.setAppMasterKeyChangeable(appMasterKeyChangeable);
			return this;
		}
		/**
		 * sets if authentication is needed for creating/deleting of file
		 * @param authenticationRequiredForDirectoryConfigurationData the authenticationRequiredForDirectoryConfigurationData to set
		 * @return this object
		 */
		@Override
		public Builder setAuthenticationRequiredForDirectoryConfigurationData(
				boolean authenticationRequiredForDirectoryConfigurationData) {
			super.setAuthenticationRequiredForDirectoryConfigurationData (
					authenticationRequiredForDirectoryConfigurationData);
			return this;
		}
		/**
		 * sets if authentication is needed to manage files. This includes
		 * creating/deleting of files, changing of file settings.
		 * @param authenticationRequiredForFileManagement the authenticationRequiredForFileManagement to set
		 * @return this object
		 */
		@Override
		public Builder setAuthenticationRequiredForFileManagement(
				boolean authenticationRequiredForFileManagement) {
			super.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			return this;
		}
		/**
		 * @param isoFileIdentifierPresent if iso file identifier is present
		 * @return this object
		 */
		@Override
		public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
			super.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			return this;
		}
		/**
		 * sets the type of application keys. It must be set to the same type as
		 * Master key
		 * @param keyTypeOfApplicationKeys the keyTypeOfApplicationKeys to set
		 * @return this object
		 */
		@Override
		public Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
			super.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return this;
		}
		/**
		 *  sets the maximum number of applications keys the application may have
		 * @param maxNumberOfApplicationKeys the maxNumberOfApplicationKeys to set
		 * @return this object
		 */
		@Override
		public Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
			super.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			return this;
		}
		/**
		 * Set if extended capability data is to be stored
		 * @param applicationCapabilityData
		 * @return this object
		 */
		public Builder setApplicationCapabilityData(boolean applicationCapabilityData) {
			this.applicationCapabilityData = applicationCapabilityData;
			return this;
		}
		/**
		 * Set if virtual card support is needed
		 * @param applicationVCKeys
		 * @return this object
		 */
		public Builder setApplicationVCKeys(boolean applicationVCKeys) {
			this.applicationVCKeys = applicationVCKeys;
			return this;
		}

		/**
		 * Set true if multiple key sets are needed for key diversification
		 * @param applicationKeySets
		 * @return this object
		 */
		public Builder setApplicationKeySets(boolean applicationKeySets) {
			this.applicationKeySets = applicationKeySets;
			return this;
		}

		/**
		 * Set the application key set version
		 * @param activeKeySetVersion
		 * @return this object
		 */
		public Builder setActiveKeySetVersion(int activeKeySetVersion) {
			this.activeKeySetVersion = activeKeySetVersion;
			return this;
		}
		public Builder setApplicationKeySetVersion(int activeKeySetVersion) {
			this.activeKeySetVersion = activeKeySetVersion;
			return this;
		}
		/**
		 * The number of supported key sets, including key set 0. For an
		 * application without a key set list, this value is 0. Range: 2-16 or 0
		 * respectively.
		 * @param numberOfKeySets
		 * @return this object
		 */
		public Builder setNumberOfKeySets(int numberOfKeySets) {
			if(numberOfKeySets >= 2 && numberOfKeySets <=16) {
				this.numberOfKeySets = numberOfKeySets;
				return this;
			}
			throw new UsageException(decryptString("",
					30773 - (ViewConfiguration.getDoubleTapTimeout() >> 16)).intern());
		}

		/**
		 * The maximum size of a key entry within the application key sets.
		 * @param maxKeySize
		 * @return this object
		 */
		public Builder setMaxKeySize( int maxKeySize) {
			if(maxKeySize <= 0x19) {
				this.maxKeySize = maxKeySize;
				return this;
			}
			throw new UsageException(decryptString("",
					12601 - KeyEvent.normalizeMetaState(0)).intern());
		}
		/**
		 * The access right to activate the next application key set
		 * @param rollKeysetAccessRight
		 * @return this object
		 */
		public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
			this.rollKeysetAccessRight = rollKeysetAccessRight;
			return this;
		}

		/**
		 * Builds the <code>EV2ApplicationKeySettings</code> object from the
		 * builder parameters.
		 *
		 * @return <code>EV2ApplicationKeySettings</code> instance
		 */
		@Override
		public EV2ApplicationKeySettings build() {
			EV2ApplicationKeySettings obj = new EV2ApplicationKeySettings();
			obj.setApplicationVCKeys(applicationVCKeys);
			obj.setApplicationKeySets(applicationKeySets);
			obj.setApplicationCapabilityData(applicationCapabilityData);

			obj.setActiveKeySetVersion(activeKeySetVersion);
			obj.setNumberOfKeySets(numberOfKeySets);
			obj.setMaxKeySize(maxKeySize);
			obj.setRollKeysetAccessRight(rollKeysetAccessRight);
			obj.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			obj.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			obj.setAppKeySettingsChangeable(appKeySettingsChangeable);
			obj.setAppMasterKeyChangeable(appMasterKeyChangeable);
			obj.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			obj.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			obj.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			obj.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return obj;
		}

		 private static long stringKey = -1910853029334701973L;

		 /**
		  * Decodes an obfuscated string: each char is XOR-ed with its index
		  * times the given key and with the class key.
		  */
		 private static String decryptString(String pucCipherText, int n) {
			 char chars[] = (pucCipherText != null) ? pucCipherText.toCharArray() : null;

			 synchronized (XorDecodeState.decryptLock) {
				 XorDecodeState.decryptKey = n;
				 char ec[] = new char[chars.length];
				 for(XorDecodeState.decryptIndex=0; XorDecodeState.decryptIndex<chars.length; XorDecodeState.decryptIndex++) {
					 ec[XorDecodeState.decryptIndex] = (char)((int)chars[XorDecodeState.decryptIndex] ^ ((XorDecodeState.decryptIndex*XorDecodeState.decryptKey) ^ stringKey));
				 }
				 return new String(ec);
			 }
		 }
	}

}
