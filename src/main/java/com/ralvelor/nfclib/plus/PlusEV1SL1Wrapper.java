/*
 * Presents a security-level-1 card interface by forwarding calls to two collaborators, keeping no
 * card state of its own. Sector and block geometry, key authentication, block and value
 * operations, raw transceive and identity queries all go to the classic object. Security-level
 * switching, ISO layer 4 control, proximity checks, ISO select and authenticate, version reads and
 * the no-argument originality check go to the sector helper. The reader also comes from the
 * helper, so it is available even when no classic object was supplied.
 */
package com.ralvelor.nfclib.plus;

import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.common.strings.StringDecoderState;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Map;

class PlusEV1SL1Wrapper implements IPlusEV1SL1 {
   private static char[] encodedChars = {};
   private static long decodeKey = 6176967338691112909L;
   /**
    * Null when built with the single-argument constructor; every method that forwards to it then
    * throws NullPointerException, while helper-backed methods, getType and getPlusType still work.
    */
   private IMFClassic classic;
   /**
    * Built once per wrapper from the supplied modules and also exposed directly through
    * getSL3SectorHelper, so both paths act on the same helper instance.
    */
   private final PlusSectorHelper sectorHelper;

   /**
    * Leaves the classic object unset, so only the helper-backed and constant-returning methods are
    * usable on this instance.
    */
   public PlusEV1SL1Wrapper(CustomModules modules) {
      this.classic = null;
      this.sectorHelper = new PlusSectorHelper(modules);
   }

   public PlusEV1SL1Wrapper(CustomModules modules, IMFClassic classic) {
      this.classic = classic;
      this.sectorHelper = new PlusSectorHelper(modules);
   }

   @Override
   public int getSectorCount() {
      return this.classic.getSectorCount();
   }

   @Override
   public int getBlockCount() {
      return this.classic.getBlockCount();
   }

   @Override
   public int getBlockCountInSector(int sector) {
      return this.classic.getBlockCountInSector(sector);
   }

   @Override
   public int blockToSector(int block) {
      return this.classic.blockToSector(block);
   }

   @Override
   public int sectorToBlock(int sector) {
      return this.classic.sectorToBlock(sector);
   }

   @Override
   public void authenticateSectorWithKeyA(int sector, byte[] key) {
      this.classic.authenticateSectorWithKeyA(sector, key);
   }

   @Override
   public void authenticateSectorWithKeyB(int sector, byte[] key) {
      this.classic.authenticateSectorWithKeyB(sector, key);
   }

   @Override
   public byte[] readBlock(int block) {
      return this.classic.readBlock(block);
   }

   @Override
   public void writeBlock(int block, byte[] data) {
      this.classic.writeBlock(block, data);
   }

   @Override
   public void increment(int block, int value) {
      this.classic.increment(block, value);
   }

   @Override
   public void decrement(int block, int value) {
      this.classic.decrement(block, value);
   }

   @Override
   public void transfer(int block) {
      this.classic.transfer(block);
   }

   @Override
   public void restore(int block) {
      this.classic.restore(block);
   }

   @Override
   public byte[] transceive(byte[] data) {
      return this.classic.transceive(data);
   }

   @Override
   public int getMaxTransceiveLength() {
      return this.classic.getMaxTransceiveLength();
   }

   @Override
   public void setAuthConfig(int config, byte[] first, byte[] second, byte[] third) {
      this.classic.setAuthConfig(config, first, second, third);
   }

   @Override
   public void personalizedUid(byte option) {
      this.classic.personalizedUid(option);
   }

   @Override
   public String getDeliveryType() {
      return this.classic.getDeliveryType();
   }

   /**
    * Fixed value that does not depend on the card, unlike the identity queries that go to the
    * classic object.
    */
   @Override
   public CardType getType() {
      return CardType.PlusEV1SL1;
   }

   @Override
   public int getTotalMemory() {
      return this.classic.getTotalMemory();
   }

   @Override
   public byte[] getUID() {
      return this.classic.getUID();
   }

   @Override
   public byte[] getManufacturerUID() {
      return this.classic.getManufacturerUID();
   }

   @Override
   public boolean isNXP() {
      return this.classic.isNXP();
   }

   @Override
   public byte[] getATQA() {
      return this.classic.getATQA();
   }

   @Override
   public short getSAK() {
      return this.classic.getSAK();
   }

   @Override
   public byte[] getManufacturerData() {
      return this.classic.getManufacturerData();
   }

   @Override
   public IMFClassic.CardDetails getCardDetails() {
      return this.classic.getCardDetails();
   }

   @Override
   public IReader getReader() {
      return this.sectorHelper.getReader();
   }

   @Override
   public boolean isFNUID(byte[] uid) {
      return this.classic.isFNUID(uid);
   }

   @Override
   public boolean isRandomUID(byte[] uid) {
      return this.classic.isRandomUID(uid);
   }

   @Override
   public void switchToSL3(IKeyData keyData) {
      this.sectorHelper.switchToSL3(keyData);
   }

   /**
    * Always UNKNOWN; the subtype is never read from the card here.
    */
   @Override
   public IPlus.SubType getPlusType() {
      return IPlus.SubType.UNKNOWN;
   }

   /**
    * Either returns true or throws: a null key throws UsageException, and any failure inside the
    * helper's authentication can only surface as an exception, since no false result is produced.
    */
   @Override
   public boolean doOriginalityCheck(IKeyData keyData) {
      if (keyData == null) {
         throw new UsageException(decodeString(39 - (ViewConfiguration.getJumpTapTimeout() >> 16),
               -1 - ImageFormat.getBitsPerPixel(0), (char) (58134 - TextUtils.indexOf("", '0', 0))).intern());
      }
      // The first argument is true, and both the numeric argument and the empty byte array are
      // fixed for this check, so only the key data varies between calls.
      this.sectorHelper.authenticateWithKey(true, keyData, 36868, new byte[0]);
      return true;
   }

   @Override
   public void sectorSwitchToSL3(IKeyData keyData, Map<Integer, IKeyData> sectorKeys) {
      this.sectorHelper.switchSectorsToSL3(keyData, sectorKeys);
   }

   @Override
   public void sectorSwitchToSL3(IKeyData keyData, int sector, IKeyData sectorKey) {
      this.sectorHelper.switchSectorToSL3(keyData, sector, sectorKey);
   }

   @Override
   public void sectorSwitchToSL1SL3Mix(IKeyData keyData, Map<Integer, IKeyData> sectorKeys) {
      this.sectorHelper.switchSectorsToSL1SL3Mix(keyData, sectorKeys);
   }

   @Override
   public void sectorSwitchToSL1SL3Mix(IKeyData keyData, int sector, IKeyData sectorKey) {
      this.sectorHelper.switchSectorToSL1SL3Mix(keyData, sector, sectorKey);
   }

   @Override
   public byte[] getVersion() {
      return this.sectorHelper.getVersion();
   }

   @Override
   public void enableLayer4Activation() {
      this.sectorHelper.enableIsoLayer4();
   }

   @Override
   public void disableLayer4Activation() {
      this.sectorHelper.disableIsoLayer4();
   }

   @Override
   public byte[] activateLayer4() {
      return this.sectorHelper.activateIsoLayer4();
   }

   /**
    * Returns the same helper instance this wrapper forwards to, not a copy, so SL3 operations on
    * it share its state with this wrapper.
    */
   @Override
   public IPlusEV1SL3 getSL3SectorHelper() {
      return this.sectorHelper;
   }

   @Override
   public void proximityCheck(IKeyData keyData, int rounds) {
      this.sectorHelper.proximityCheck(keyData, rounds);
   }

   @Override
   public void isoSelect(byte[] identifier, IKeyData keyData) {
      this.sectorHelper.isoSelect(identifier, keyData);
   }

   @Override
   public void isoExternalAuthenticate(IKeyData keyData) {
      this.sectorHelper.isoExternalAuthenticate(keyData);
   }

   /**
    * Unlike the key-taking overload, the result comes straight from the helper and can be false.
    */
   @Override
   public boolean doOriginalityCheck() {
      return this.sectorHelper.doOriginalityCheck();
   }

   // Decodes an obfuscated string from the encoded character table.
   private static String decodeString(int length, int offset, char mask) {
      String result;
      // The cursor is a static field shared by every caller of StringDecoderState, so the loop
      // must hold the shared lock; without it, two concurrent decodes would advance the same
      // cursor and mix their output.
      synchronized (StringDecoderState.LOCK) {
         char[] chars = new char[length];
         // Reset before each decode because the cursor keeps its last value from the previous
         // call.
         StringDecoderState.cursor = 0;
         while (StringDecoderState.cursor < length) {
            // Each output char is the table entry at cursor plus offset, XORed with cursor times
            // the key and with the mask, then cut to 16 bits. At cursor 0 the product is 0, so the
            // first char is just the table entry XOR the mask. The call needs offset plus length
            // to be no greater than the table length, or it throws ArrayIndexOutOfBoundsException.
            chars[StringDecoderState.cursor] = (char) (encodedChars[StringDecoderState.cursor + offset]
                  ^ StringDecoderState.cursor * decodeKey ^ mask);
            StringDecoderState.cursor++;
         }
         result = new String(chars);
      }
      return result;
   }
}
