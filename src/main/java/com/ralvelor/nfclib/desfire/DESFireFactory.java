package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.charshuffle.DecodeState;
import com.charshuffle.ShuffleState;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * A Factory class which allows access to DESfire series of the cards.
 */

public class DESFireFactory {

	// Lookup table and settings used by decodeWithTable
	private static char[] lookupChars;
	private static int shift;
	// Source characters used by decodeWithParams
	private static char[] paramChars;
	private static boolean useCharIndex;
	private static boolean useByteIndex;
	// Two counters that feed each other; their parity drives the extra checks
	private static int otherCounter = 1;
	private static final byte[] NTAG413_VERSION;
	private static DESFireFactory instance;
	private static int counter;

	static {
		initTables();
		NTAG413_VERSION = new byte[] {};
		instance = null;
		int next = otherCounter + 7;
		counter = next % 128;
		if (next % 2 != 0) {
			int fault = 61 / 0;
		}
	}

	DESFireFactory() {
	}

	/**
	 * Singleton method to fetch the instance of DESfireFactory class.
	 * 
	 * @return instance of the DESFireFactory object
	 * @throws NxpNfcLibException
	 *             Invalid License Exception
	 */
	public static DESFireFactory getInstance() {
		int next = counter + 91;
		otherCounter = next % 128;

		if (!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException(decodeWithTable(
					127 - (ViewConfiguration.getScrollDefaultDelay() >> 16), null, null, "").intern());
		}
		if (instance == null) {
			instance = new DESFireFactory();
			next = counter + 69;
			otherCounter = next % 128;
		}
		return instance;
	}

	/**
	 * Method to obtain the DESFireEV1 interface type object
	 * 
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return IDESFireEV1 DESFireEV1 interface type object, or null if
	 *         CustomModules is null
	 * @throws com.ralvelor.nfclib.exceptions.NxpNfcLibException
	 *             If license is not configured
	 */
	public IDESFireEV1 getDESFire(CustomModules pCustomModules) {
		int next = counter + 59;
		otherCounter = next % 128;
		if (next % 2 == 0) {
			((DESFireFactory) null).superHashCode();
		}

		if (pCustomModules == null) {
			next = counter + 7;
			otherCounter = next % 128;
			return null;
		}
		if (!LicenseManager.isDESFireEV1Allowed()) {
			throw new NxpNfcLibException(decodeWithParams(true, new int[] {}, "").intern());
		}
		return new DESFireEV1(pCustomModules);
	}

	/**
	 * Method to obtain the DESFireEV1PredictableChallenge interface type object
	 * 
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return IDESFireEV1PredictableChallenge DESFireEV1PredictableChallenge
	 *         interface type object, or null if CustomModules is null
	 * @throws com.ralvelor.nfclib.exceptions.NxpNfcLibException
	 *             If license is not configured
	 */
	public IDESFireEV1PredictableChallenge getDESFireEV1PredictableChallenge(
			CustomModules pCustomModules) {

		if (pCustomModules != null) {
			if (!LicenseManager.isDESFireEV1Allowed()) {
				throw new NxpNfcLibException(decodeWithParams(true, new int[] {}, "").intern());
			}
			DESFireEV1PredictableChallenge challenge = new DESFireEV1PredictableChallenge(pCustomModules);
			int next = counter + 31;
			otherCounter = next % 128;
			if (next % 2 == 0) {
				int length = ((Object[]) null).length;
			}
			return challenge;
		}
		int next = otherCounter + 47;
		counter = next % 128;
		if (next % 2 != 0) {
			((DESFireFactory) null).superHashCode();
		}
		return null;
	}

	/**
	 * Method to obtain the DESFireEV2 interface type object
	 * 
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return IDESFireEV2 DESFireEV2 interface type object, or null if
	 *         CustomModules is null
	 * @throws com.ralvelor.nfclib.exceptions.NxpNfcLibException
	 *             If license is not configured
	 */
	public IDESFireEV2 getDESFireEV2(CustomModules pCustomModules) {
		int next = counter + 49;
		otherCounter = next % 128;
		if (next % 2 == 0) {
			int fault = 16 / 0;
		}

		if (pCustomModules == null) {
			next = counter + 89;
			otherCounter = next % 128;
			if (next % 2 == 0) {
				int fault = 51 / 0;
			}
			return null;
		}
		if (!LicenseManager.isDESFireEV2Allowed()) {
			throw new NxpNfcLibException(decodeWithParams(false, new int[] {}, "").intern());
		}
		DESFireEV2 desfire = new DESFireEV2(pCustomModules);
		next = otherCounter + 69;
		counter = next % 128;
		if (next % 2 != 0) {
			((DESFireFactory) null).superHashCode();
		}
		return desfire;
	}

	/**
	 * Method to obtain the DESFireEV3 interface type object.
	 *
	 * @param pCustomModules The collection of custom modules, logger, context
	 * and executor classes
	 * @return IDESFireEV3 DESFireEV3 interface type object, or null if
	 * CustomModules is null
	 * @throws com.ralvelor.nfclib.exceptions.NxpNfcLibException If license is not
	 * configured
	 */
	public IDESFireEV3 getDESFireEV3(CustomModules pCustomModules) {
		int next = otherCounter + 103;
		counter = next % 128;
		if (next % 2 != 0) {
			((DESFireFactory) null).superHashCode();
		}
		if (pCustomModules != null) {
			if (!LicenseManager.isDESFireEV2Allowed()) {
				throw new NxpNfcLibException(decodeWithParams(false, new int[] {}, "").intern());
			}
			return new DESFireEV3(pCustomModules);
		}
		next = otherCounter + 23;
		counter = next % 128;
		return null;
	}

	/**
	 * Method to obtain the DESFireEV3C interface type object.
	 *
	 * @param pCustomModules The collection of custom modules, logger, context
	 * and executor classes
	 * @return IDESFireEV3C DESFireEV3C interface type object, or null if
	 * CustomModules is null
	 * @throws com.ralvelor.nfclib.exceptions.NxpNfcLibException If license is not
	 * configured
	 */
	public IDESFireEV3C getDESFireEV3C(CustomModules pCustomModules) {
		if (pCustomModules == null) {
			int next = counter + 45;
			otherCounter = next % 128;
			next = otherCounter + 9;
			counter = next % 128;
			if (next % 2 != 0) {
				int fault = 71 / 0;
			}
			return null;
		}
		if (!LicenseManager.isDESFireEV2Allowed()) {
			throw new NxpNfcLibException(decodeWithParams(false, new int[] {}, "").intern());
		}
		DESFireEV3C desfire = new DESFireEV3C(pCustomModules);
		int next = otherCounter + 87;
		counter = next % 128;
		if (next % 2 != 0) {
			((DESFireFactory) null).superHashCode();
		}
		return desfire;
	}

	/**
	 * Method to obtain the NTAG413DNA interface type object
	 * 
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return INTAG413DNA NTAG413DNA interface type object, or null if
	 *         CustomModules is null
	 * @throws com.ralvelor.nfclib.exceptions.NxpNfcLibException
	 *             If license is not configured
	 */
	public INTag413DNA getNTag413DNA(CustomModules pCustomModules) {
		if (pCustomModules == null) {
			int next = counter + 67;
			otherCounter = next % 128;
			next = otherCounter + 69;
			counter = next % 128;
			if (next % 2 != 0) {
				int length = ((Object[]) null).length;
			}
			return null;
		}
		if (!LicenseManager.isNtagAllowed()) {
			throw new NxpNfcLibException(decodeWithParams(true, new int[] {}, "").intern());
		}
		return new NTag413DNA(pCustomModules);
	}

	/**
	 * Method to obtain the MIFAREIdentity interface type object
	 *
	 * @param pCustomModules The collection of custom modules, logger, context
	 * and executor classes
	 * @return IMIFAREIdentity MIFAREIdentity interface type object
	 */
	public IMIFAREIdentity getMIFAREIdentity(CustomModules pCustomModules) {
		MIFAREIdentity identityObject = new MIFAREIdentity(pCustomModules);
		int next = otherCounter + 89;
		counter = next % 128;

		return identityObject;
	}

	/**
	 * Method to obtain the Light Card DESFire interface type object
	 *
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return IDESFireLight Light DESFire interface type object
	 */
	public IDESFireLight getDESFireLight(CustomModules pCustomModules) {
		DESFireLightImpl desfireLightImpl = new DESFireLightImpl(
				pCustomModules);
		int next = otherCounter + 99;
		counter = next % 128;
		if (next % 2 != 0) {
			((DESFireFactory) null).superHashCode();
		}

		return desfireLightImpl;
	}

	/**
	 * Method to obtain the NTAG424DNA interface type object
	 *
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return INTAG424DNA NTAG424DNA interface type object, or null if
	 *         CustomModules is null
	 * @throws com.ralvelor.nfclib.exceptions.NxpNfcLibException
	 *             If license is not configured
	 */
	public INTAG424DNA getNTAG424DNA(CustomModules pCustomModules) {
		int next = counter + 101;
		otherCounter = next % 128;
		if (pCustomModules == null) {
			return null;
		}
		if (!LicenseManager.isNtagAllowed()) {
			throw new NxpNfcLibException(decodeWithTable(
					(android.os.Process.myPid() >> 22) + 127, null, null, "").intern());
		}
		NTAG424DNAImpl ntag = new NTAG424DNAImpl(pCustomModules);
		next = counter + 35;
		otherCounter = next % 128;

		return ntag;
	}

	/**
	 * Method to obtain the NTAG424DNATT interface type object
	 *
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return INTAG424DNATT NTAG424DNATT interface type object, or null if
	 *         CustomModules is null
	 * @throws com.ralvelor.nfclib.exceptions.NxpNfcLibException
	 *             If license is not configured
	 */
	public INTAG424DNATT getNTAG424DNATT(CustomModules pCustomModules) {
		int next = counter + 31;
		otherCounter = next % 128;
		if (next % 2 == 0) {
			int length = ((Object[]) null).length;
		}
		if (pCustomModules == null) {
			next = otherCounter + 1;
			counter = next % 128;
			if (next % 2 != 0) {
				int fault = 3 / 0;
			}
			return null;
		}
		if (!LicenseManager.isNtagAllowed()) {
			throw new NxpNfcLibException(decodeWithTable(
					127 - View.MeasureSpec.getMode(0), null, null, "").intern());
		}
		return new NTAG424DNATTImpl(pCustomModules);
	}

	/**
	 * Method to check whether a DESFire Card is DESFireEV1 type or not
	 * 
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return Boolean true if card is DESFireEV1 else false
	 */
	public boolean isCardDESFireEV1(CustomModules pCustomModules) {

		byte[] versionBytes = getVersionFromDESFireCard(pCustomModules,
				CardType.DESFireEV1);

		if (versionBytes == null) {
			return false;
		}
		if (versionBytes.length == 28 && versionBytes[0] == 0x04) {
			int next = counter + 37;
			otherCounter = next % 128;
			if (versionBytes[3] == 0x01) {
				next = counter + 115;
				otherCounter = next % 128;
				if (versionBytes[1] == 1) {
					next = counter + 9;
					otherCounter = next % 128;
					return next % 2 != 0;
				}
				next = counter + 7;
				otherCounter = next % 128;
			}
		}
		return false;
	}

	/**
	 * Method to check whether a DESFire Card is DESFireEV2 type or not
	 * 
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return Boolean true if card is DESFireEV2 else false
	 */
	public boolean isCardDESFireEV2(CustomModules pCustomModules) {
		byte[] versionBytes = getVersionFromDESFireCard(pCustomModules,
				CardType.DESFireEV2);

		if (versionBytes == null) {
			int next = counter + 107;
			otherCounter = next % 128;
			if (next % 2 == 0) {
				int length = ((Object[]) null).length;
			}
			return false;
		}
		if (versionBytes.length == 28) {
			int next = counter + 23;
			otherCounter = next % 128;
			if ((next % 2 == 0 ? versionBytes[0] == 0x03 : versionBytes[0] == 0x04)
					&& versionBytes[3] == 0x12) {
				next = counter + 117;
				otherCounter = next % 128;
				return true;
			}
		}
		return false;
	}

	/**
	 * Method to check if a card is NTAG413
	 * 
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return Boolean true if card is NTAG413 else false
	 */
	public boolean isCardNTag413DNA(CustomModules pCustomModules) {
		byte[] ver = getVersionFromNTag413Card(pCustomModules);
		if (ver == null) {
			return false;
		}
		if (ver.length < 7) {
			return false;
		}
		int next = counter + 43;
		otherCounter = next % 128;
		boolean ntag413 = next % 2 != 0
				? Arrays.equals(Arrays.copyOf(ver, 7), NTAG413_VERSION)
				: Arrays.equals(Arrays.copyOf(ver, 75), NTAG413_VERSION);
		next = otherCounter + 25;
		counter = next % 128;
		return ntag413;
	}

	private byte[] getVersionFromNTag413Card(CustomModules pCustomModules) {
		byte[] ver = new byte[] {};
		IDESFireEV1 desfire = new DESFireEV2(pCustomModules);
		try {
			ver = desfire.getVersion();
			if (ver.length < 3) {
				pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
						decodeWithParams(true, new int[] {}, "").intern());
				desfire.getReader().close();
				desfire.getReader().connect();
				desfire.setCommandSet(IDESFireEV1.CommandSet.ISO);
				ver = desfire.getVersion();
			}
		} catch (Exception e) {
			pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e.getMessage(), e);
		}

		if (ver.length <= 3) {
			try {
				pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
						decodeWithTable(127 - (ViewConfiguration.getEdgeSlop() >> 16), null, null, "").intern());
				desfire.getReader().close();
				desfire.getReader().connect();
				desfire.setCommandSet(IDESFireEV1.CommandSet.ISO);
				ver = desfire.getVersion();
			} catch (Exception e) {
				pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e.getMessage(), e);
			}
		}

		try {
			if (desfire.getReader().isConnected()) {
				int next = otherCounter + 23;
				counter = next % 128;
				desfire.getReader().close();
				if (next % 2 != 0) {
					int fault = 12 / 0;
				}
			}
		} catch (Exception e) {
			pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e.getMessage(), e);
		}
		int next = counter + 23;
		otherCounter = next % 128;

		return ver;
	}

	private byte[] getVersionFromDESFireCard(CustomModules pCustomModules,
			CardType pCardType) {
		int next = counter + 97;
		otherCounter = next % 128;
		byte[] versionBytes = new byte[] {};
		IDESFireEV1 devObj = null;
		if (CardType.DESFireEV1 == pCardType) {
			if (!LicenseManager.isDESFireEV1Allowed()) {
				throw new NxpNfcLibException(decodeWithParams(true, new int[] {}, "").intern());
			}
			devObj = new DESFireEV1(pCustomModules);
		} else if (CardType.DESFireEV2 == pCardType) {
			next = counter + 1;
			otherCounter = next % 128;
			boolean allowed = LicenseManager.isDESFireEV2Allowed();
			if (next % 2 == 0) {
				((DESFireFactory) null).superHashCode();
			}
			if (!allowed) {
				throw new NxpNfcLibException(decodeWithParams(false, new int[] {}, "").intern());
			}
			devObj = new DESFireEV2(pCustomModules);
		} else if (CardType.NTag413DNA == pCardType) {
			devObj = new DESFireEV2(pCustomModules);
		}

		if (devObj != null) {
			try {
				versionBytes = devObj.getVersion();
				if (versionBytes.length < 3) {
					pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
							decodeWithParams(true, new int[] {}, "").intern());
					devObj.getReader().close();
					devObj.getReader().connect();
					devObj.setCommandSet(IDESFireEV1.CommandSet.ISO);
					versionBytes = devObj.getVersion();
				}
			} catch (Exception e1) {
				pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e1.getMessage(), e1);
			}
		}
		if (versionBytes.length <= 3) {
			try {
				pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
						decodeWithTable(KeyEvent.getDeadChar(0, 0) + 127, null, null, "").intern());
				if (devObj != null) {
					next = otherCounter + 45;
					counter = next % 128;
					devObj.getReader().close();
					devObj.getReader().connect();
					devObj.setCommandSet(IDESFireEV1.CommandSet.ISO);
					versionBytes = devObj.getVersion();
				}
			} catch (Exception e1) {
				pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e1.getMessage(), e1);
			}
		}
		return versionBytes;
	}

	/**
	 * Public method to check whether a card is of type MIFAREIdentity or not.
	 * The MIFARE Identity application is selected and its FCI is inspected.
	 * 
	 * @param pCustomModules
	 *            The collection of custom modules, logger, context and executor
	 *            classes
	 * @return Boolean true if card is of MIFAREIdentity type else false
	 */
	public boolean isCardMIFAREIdentity(CustomModules pCustomModules) {
		try {
			IMIFAREIdentity identity = new MIFAREIdentity(pCustomModules);
			// true once a non-empty FCI was read and no exception followed
			boolean fciRead = false;
			boolean identityFound = false;
			try {
				identity.getReader().close();
				identity.getReader().connect();
				byte bytes[] = identity.selectMIFAREIdentityAppAndReturnFCI();

				if (bytes != null && bytes.length > 0) {
					fciRead = true;
					int next = counter + 125;
					otherCounter = next % 128;
					int value1 = bytes[0] & 0xFF;

					if (value1 == 0xAA) {
						int value2 = bytes[2] & 0xFF;
						boolean typeMatches = value2 == 0xC1;
						if (!typeMatches) {
							next = counter + 37;
							otherCounter = next % 128;
							typeMatches = value2 == 0xC2;
						}
						if (typeMatches && MIFAREIdentityUtility.getInstance()
								.getFCIInfoObjectForC1Type(bytes).getIdentityType()
								.contains(decodeWithParams(false, new int[] {}, "").intern())) {
							identity.getReader().close();
							identityFound = true;
						}
					}
				}
			} catch (Exception ex) {
				try {
					pCustomModules.getLogger().log(ILogger.LogLevel.DEBUG,
							decodeWithParams(false, new int[] {}, "").intern(),
							decodeWithTable(127 - TextUtils.getTrimmedLength(""), null, null, "").intern()
									+ ex.getMessage());
					identity.getReader().close();
				} catch (Throwable t) {
					identity.getReader().close();
					throw t;
				}
				fciRead = false;
			} catch (Throwable t) {
				identity.getReader().close();
				throw t;
			}

			if (identityFound) {
				identity.getReader().close();
				return true;
			}
			if (fciRead) {
				identity.getReader().close();
				int next = counter + 15;
				otherCounter = next % 128;
				if (next % 2 == 0) {
					((DESFireFactory) null).superHashCode();
				}
				return false;
			}
			identity.getReader().close();
			identity.getReader().close();
			return false;
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	public boolean isCardDESFireEV3(byte[] desfireVersion) {
		int next = otherCounter + 7;
		counter = next % 128;
		if (next % 2 != 0) {
			((DESFireFactory) null).superHashCode();
		}
		if (desfireVersion == null) {
			return false;
		}
		if (desfireVersion.length == 28 && desfireVersion[0] == 0x04) {
			next = counter + 73;
			otherCounter = next % 128;
			if (desfireVersion[1] == 0x01) {
				next = counter + 63;
				otherCounter = next % 128;
				if (((next % 2 == 0 ? desfireVersion[2] == 0x00 : desfireVersion[2] == 0x01)
						|| desfireVersion[2] == 0x02)
						&& desfireVersion[3] == 0x33) {
					next = counter + 73;
					otherCounter = next % 128;
					if (desfireVersion[6] == 0x05) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isCardDESFireEV3C(byte[] desfireVersion) {
		if (desfireVersion != null) {
			int next = counter + 77;
			otherCounter = next % 128;
			if ((next % 2 != 0 ? desfireVersion.length == 28 : desfireVersion.length == 40)
					&& desfireVersion[0] == 0x04 && desfireVersion[1] == 0x01) {
				next = otherCounter + 57;
				counter = next % 128;
				if (next % 2 == 0 ? desfireVersion[2] != 0x01 : desfireVersion[3] != 0x01) {
					next = otherCounter + 109;
					counter = next % 128;
					if (next % 2 != 0 ? desfireVersion[4] != 0x04 : desfireVersion[2] != 0x02) {
						return false;
					}
				}
				if (desfireVersion[3] == 0x33 && desfireVersion[6] == 0x04) {
					return true;
				}
			}
		}
		return false;
	}

	// Builds a string by indexing the lookup table with the given offsets
	private static String decodeWithTable(int offset, String chars, int[] indexes, String bytes) {
		try {
			byte[] byteIndexes = bytes != null ? bytes.getBytes("") : null;
			char[] charIndexes = chars != null ? chars.toCharArray() : null;
			synchronized (DecodeState.lock) {
				char[] table = lookupChars;
				int delta = shift;
				if (useByteIndex) {
					char[] result = new char[DecodeState.length = byteIndexes.length];
					for (DecodeState.pos = 0; DecodeState.pos < DecodeState.length; DecodeState.pos++) {
						result[DecodeState.pos] = (char) (table[byteIndexes[DecodeState.length - 1 - DecodeState.pos]
								+ offset] - delta);
					}
					return new String(result);
				}
				if (useCharIndex) {
					char[] result = new char[DecodeState.length = charIndexes.length];
					for (DecodeState.pos = 0; DecodeState.pos < DecodeState.length; DecodeState.pos++) {
						result[DecodeState.pos] = (char) (table[charIndexes[DecodeState.length - 1 - DecodeState.pos]
								- offset] - delta);
					}
					return new String(result);
				}
				char[] result = new char[DecodeState.length = indexes.length];
				for (DecodeState.pos = 0; DecodeState.pos < DecodeState.length; DecodeState.pos++) {
					result[DecodeState.pos] = (char) (table[indexes[DecodeState.length - 1 - DecodeState.pos]
							- offset] - delta);
				}
				return new String(result);
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	// Copies a slice of the source characters, then unshuffles, rotates,
	// optionally reverses and shifts it
	private static String decodeWithParams(boolean reverse, int[] params, String bits) {
		try {
			byte[] bitBytes = bits != null ? bits.getBytes("") : null;
			synchronized (ShuffleState.lock) {
				int start = params[0];
				int length = params[1];
				int subtract = params[2];
				int rotation = params[3];
				char[] source = paramChars;
				char[] chars = new char[length];
				System.arraycopy(source, start, chars, 0, length);
				if (bitBytes != null) {
					char[] decoded = new char[length];
					ShuffleState.pos = 0;
					char previous = '\0';
					while (ShuffleState.pos < length) {
						if (bitBytes[ShuffleState.pos] == 1) {
							decoded[ShuffleState.pos] = (char) ((chars[ShuffleState.pos] << 1) + 1 - previous);
						} else {
							decoded[ShuffleState.pos] = (char) ((chars[ShuffleState.pos] << 1) - previous);
						}
						previous = decoded[ShuffleState.pos];
						ShuffleState.pos++;
					}
					chars = decoded;
				}
				if (rotation > 0) {
					char[] copy = new char[length];
					System.arraycopy(chars, 0, copy, 0, length);
					int split = length - rotation;
					System.arraycopy(copy, 0, chars, split, rotation);
					System.arraycopy(copy, rotation, chars, 0, split);
				}
				if (reverse) {
					char[] reversed = new char[length];
					ShuffleState.pos = 0;
					while (ShuffleState.pos < length) {
						reversed[ShuffleState.pos] = chars[length - ShuffleState.pos - 1];
						ShuffleState.pos++;
					}
					chars = reversed;
				}
				if (subtract > 0) {
					ShuffleState.pos = 0;
					while (ShuffleState.pos < length) {
						chars[ShuffleState.pos] = (char) (chars[ShuffleState.pos] - params[2]);
						ShuffleState.pos++;
					}
				}
				return new String(chars);
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	static void initTables() {
		useByteIndex = true;
		lookupChars = new char[] {};
		useCharIndex = true;
		shift = 42;
		paramChars = new char[] {};
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
