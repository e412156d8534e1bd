package com.ralvelor.nfclib.desfire;

/**
 * The DESFire EV2 options of SetConfiguration beside EV1's: the SAK, the proximity check and VC
 * flags, the PCD capabilities and the ISO DF names. toByteArray is EV3's.
 */
public class EV2PICCConfigurationSettings extends EV1PICCConfigurationSettings {
	boolean authVCMandatory, pcMandatory;
	byte SAK1, SAK2;
	byte pdCap1_2, pdCap2_5, pdCap2_6;
	byte[] vcIID, isoDFName, oldIsoDFNameForDamApplication, newIsoDFNameForDamApplication;

	public void setPCDCap(byte pdCap1, byte pdCap2, byte pdCap3) {
		this.pdCap1_2 = pdCap1;
		this.pdCap2_5 = pdCap2;
		this.pdCap2_6 = pdCap3;
		this.option = 0x05;
	}
}
