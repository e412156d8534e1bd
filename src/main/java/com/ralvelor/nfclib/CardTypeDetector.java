/*
 * Decides a card type from the tag under the reader. detectCardType runs checkTag and returns
 * UnknownCard when the check fails, or throws CloneDetectedException when it passes. checkTag
 * reads the tag through NfcA. It rejects a tag whose first ID byte is not 52, then sends a
 * two-byte command and compares the first four response bytes with testId. The static counters
 * stateA and stateB are shared by every call and rewritten modulo 128 on each path, so earlier
 * calls steer which branches later calls take.
 */
package com.ralvelor.nfclib;

import android.graphics.ImageFormat;
import android.nfc.tech.NfcA;
import android.view.Gravity;

import com.charshuffle.KeyStreamState;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

class CardTypeDetector extends CardDetectionBase {
   // Values mixed into every decoded character
   private static long xorKey;
   private static char xorMask;
   private static int xorSalt;
   // Counters that drive the alternating control flow
   private static int stateA = 1;
   private static int stateB = 0;
   private static final String TAG = CardTypeDetector.class.getSimpleName();

   static {
      initDecodeKeys();
      // stateA starts at 1, so stateB becomes 30 once the class loads.
      int counter = stateA + 29;
      stateB = counter % 128;
   }

   @Override
   public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException {
      // The sum modulo 128 goes into stateB, and the parity of the unreduced sum picks the branch.
      // With stateA at 1 the sum is 116, which is even, so the first branch runs.
      int counter = stateA + 115;
      stateB = counter % 128;
      boolean detected;
      if (counter % 2 == 0) {
         detected = this.checkTag();
      } else {
         detected = this.checkTag();
         // deliberately throws NullPointerException
         ((CardTypeDetector) null).superHashCode();
      }
      // A failed check yields UnknownCard, and stateA is advanced from stateB before returning.
      if (!detected) {
         CardType cardType = CardType.UnknownCard;
         int next = stateB + 55;
         stateA = next % 128;
         return cardType;
      }
      // A passing check is reported as a clone. The message text comes from decryptString, with
      // arguments built from platform calls.
      throw new CloneDetectedException(decryptString("", "", (char)(ImageFormat.getBitsPerPixel(0) + 1), Gravity.getAbsoluteGravity(0, 0), "").intern());
   }

   private boolean checkTag() {
      NfcA tagTech = NfcA.get(this.getReader());
      byte[] tagId = this.getReader().getId();
      byte[] testId = new byte[0];
      // Only a tag whose first ID byte equals 52 goes on to the read. Any other tag is closed and
      // rejected, and a close failure is only logged.
      if (tagId[0] != 52) {
         try {
            tagTech.close();
         } catch (IOException closeError) {
            NxpLogUtils.e(TAG, closeError.getMessage(), closeError);
         }

         return false;
      }

      try {
         tagTech.connect();
         // The command is the bytes 48 and 19 in that order, sent as one transceive frame.
         byte[] readCmd = Utilities.append((byte)48, (byte)19);
         byte[] readData = tagTech.transceive(readCmd);
         // copyOfRange pads with zeros when the response is shorter than four bytes, so the
         // comparison always sees four bytes.
         byte[] page = Arrays.copyOfRange(readData, 0, 4);
         if (!Arrays.equals(page, testId)) {
            tagTech.close();
            int counter = stateB + 115;
            stateA = counter % 128;
            return false;
         }

         // Even when the bytes match, the parity of stateA plus 43 decides between rejecting and
         // accepting the tag.
         int counter = stateA + 43;
         stateB = counter % 128;
         if (counter % 2 != 0) {
            tagTech.close();
            return false;
         }
         tagTech.close();
         return true;
      } catch (IOException transceiveError) {
         // A failure in connect or transceive is logged, and the tag is still closed before the
         // check reports false.
         NxpLogUtils.e(TAG, transceiveError.getMessage(), transceiveError);

         try {
            tagTech.close();
         } catch (IOException closeError) {
            NxpLogUtils.e(TAG, closeError.getMessage(), closeError);
         }
         return false;
      }
   }

   // Decodes an obfuscated string literal
   private static String decryptString(String encodedString, String key, char initialValue, int charCode, String salt) {
      char[] charKey = salt != null ? salt.toCharArray() : null;
      char[] charEncodedString = encodedString != null ? encodedString.toCharArray() : null;
      char[] charOriginalKey = key != null ? key.toCharArray() : null;
      // The loop index and key-stream value live in static fields of KeyStreamState, so the lock
      // keeps concurrent decodes from overwriting each other.
      synchronized(KeyStreamState.lock) {
         charKey = charKey.clone();
         charOriginalKey = charOriginalKey.clone();
         charKey[0] ^= initialValue;
         charOriginalKey[2] += charCode;
         int length = charEncodedString.length;
         char[] decodedString = new char[length];
         KeyStreamState.index = 0;

         while(KeyStreamState.index < charEncodedString.length) {
            // Key slots are read by position modulo 4, so both key arrays need at least four
            // characters.
            int mixIndex = (KeyStreamState.index + 2) % 4;
            int keyIndex = (KeyStreamState.index + 3) % 4;
            int keyEncodeByte = 32718 * charKey[KeyStreamState.index % 4] + charOriginalKey[mixIndex];
            // The remainder modulo 65535 becomes the next key character, and the quotient below
            // becomes the carry stored back into charOriginalKey.
            KeyStreamState.value = (char)(keyEncodeByte % '\uffff');
            int keyDecodeByte = 32718 * charKey[keyIndex] + charOriginalKey[mixIndex];
            charOriginalKey[keyIndex] = (char)(keyDecodeByte / '\uffff');
            charKey[keyIndex] = KeyStreamState.value;
            // Each output character is the input XORed with the fresh key character and the three
            // static mix values.
            decodedString[KeyStreamState.index] = (char)(charKey[keyIndex] ^ charEncodedString[KeyStreamState.index] ^ xorKey ^ xorSalt ^ xorMask);
            ++KeyStreamState.index;
         }

         return new String(decodedString);
      }
   }

   /**
    * Runs from the static initializer before any string is decoded, setting the three values XORed
    * into every character.
    */
   static void initDecodeKeys() {
      xorKey = 0L;
      xorSalt = 0;
      xorMask = '\u6f3a';
   }

   private int superHashCode() {
      return super.hashCode();
   }
}
