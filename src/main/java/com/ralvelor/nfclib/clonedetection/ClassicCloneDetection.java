/*
 * Matches a 16-byte card block against a table of known patterns. The static initializer fills
 * labelMap with pattern arrays and decoded labels, and fills maskList with five masks.
 * detectCloneCard combines the block with each mask in turn through combine and looks the result
 * up through lookupLabel, stopping at the first mask that yields a label. checkNxpCard separately
 * judges a UID by its first byte. Every method rewrites the shared static counters stateA and
 * stateB modulo 128, and their parity picks branches, so the order of calls changes later paths.
 */
package com.ralvelor.nfclib.clonedetection;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.charshuffle.CharShuffle;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClassicCloneDetection {
   private static long key;
   // Counters that drive the alternating control flow
   private static int stateA;
   private static final byte[] keyBytes1 = new byte[0];
   private static final byte[] keyBytes2 = new byte[0];
   private static final byte[] keyBytes3 = new byte[0];
   private static final byte[] keyBytes4 = new byte[0];
   private static final byte[] keyBytes5 = new byte[0];
   private static final byte[] keyBytes6 = new byte[0];
   private static final byte[] keyBytes7 = new byte[0];
   private static final byte[] keyBytes8 = new byte[0];
   private static final byte[] keyBytes9 = new byte[0];
   private static final byte[] keyBytes10 = new byte[0];
   private static final byte[] keyBytes11 = new byte[0];
   private static final byte[] keyBytes12 = new byte[0];
   private static final byte[] keyBytes13 = new byte[0];
   private static final byte[] keyBytes14 = new byte[0];
   private static final byte[] keyBytes15 = new byte[0];
   private static final byte[] keyBytes16 = new byte[0];
   private static final byte[] keyBytes17 = new byte[0];
   private static final byte[] keyBytes18 = new byte[0];
   private static final byte[] keyBytes19 = new byte[0];
   private static final byte[] keyBytes20 = new byte[0];
   private static final byte[] keyBytes21 = new byte[0];
   private static final byte[] keyBytes22 = new byte[0];
   private static final byte[] keyBytes23 = new byte[0];
   private static final byte[] keyBytes24 = new byte[0];
   // Masks applied to a 16-byte block; zero bytes are cleared
   private static final byte[] maskBlockTail = new byte[]{0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * Keeps bytes 5 to 8 and byte 15.
    */
   private static final byte[] maskHeaderAndLastByte = new byte[]{0, 0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, -1};
   /**
    * Keeps bytes 5 to 9 and 13 to 15.
    */
   private static final byte[] maskWithoutMiddleBytes = new byte[]{0, 0, 0, 0, 0, -1, -1, -1, -1, -1, 0, 0, 0, -1, -1, -1};
   /**
    * Keeps byte 5, byte 7 and bytes 9 to 15.
    */
   private static final byte[] maskWithoutBytes6And8 = new byte[]{0, 0, 0, 0, 0, -1, 0, -1, 0, -1, -1, -1, -1, -1, -1, -1};
   /**
    * Keeps bytes 5 to 14.
    */
   private static final byte[] maskWithoutLastByte = new byte[]{0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};
   /**
    * Keys are byte arrays, which HashMap compares by identity. A get with an equal but distinct
    * array finds nothing, so lookupLabel scans with Arrays.equals instead.
    */
   private static Map<byte[], String> labelMap = new HashMap();
   /**
    * detectCloneCard tries the masks in the order they are added below.
    */
   private static ArrayList<byte[]> maskList = new ArrayList();
   private static int stateB = 1;

   static {
      // The key must be set before any decryptString call below.
      initKey();
      // This label is decoded once and shared by keyBytes16 through keyBytes24.
      String sharedLabel = decryptString("", Long.compare(SystemClock.uptimeMillis(), 0L) - 1).intern();
      TextUtils.getTrimmedLength("");
      // The second argument of each decryptString call comes from a platform call and seeds the
      // shuffle for that label.
      labelMap.put(keyBytes1, decryptString("", ViewConfiguration.getScrollBarSize() >> 8).intern());
      labelMap.put(keyBytes2, decryptString("", ExpandableListView.getPackedPositionType(0L)).intern());
      labelMap.put(keyBytes3, decryptString("", TextUtils.indexOf("", "")).intern());
      labelMap.put(keyBytes4, decryptString("", Gravity.getAbsoluteGravity(0, 0)).intern());
      labelMap.put(keyBytes5, decryptString("", Long.compare(SystemClock.elapsedRealtime(), 0L) - 1).intern());
      labelMap.put(keyBytes6, decryptString("", 1 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L)).intern());
      labelMap.put(keyBytes7, decryptString("", Color.red(0)).intern());
      labelMap.put(keyBytes8, decryptString("", ViewConfiguration.getTapTimeout() >> 16).intern());
      float pointLength = PointF.length(0.0F, 0.0F);
      labelMap.put(keyBytes9, decryptString("", pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1).intern());
      labelMap.put(keyBytes10, decryptString("", -1 - MotionEvent.axisFromString("")).intern());
      labelMap.put(keyBytes11, decryptString("", ViewConfiguration.getEdgeSlop() >> 16).intern());
      labelMap.put(keyBytes12, decryptString("", Long.compare(ViewConfiguration.getGlobalActionKeyTimeout(), 0L) - 1).intern());
      labelMap.put(keyBytes13, decryptString("", Long.compare(ExpandableListView.getPackedPositionForGroup(0), 0L)).intern());
      labelMap.put(keyBytes14, decryptString("", android.os.Process.getGidForName("") + 1)
         .intern());
      labelMap.put(keyBytes15, decryptString("", 1 - Long.compare(android.os.Process.getElapsedCpuTime(), 0L)).intern());
      labelMap.put(keyBytes16, sharedLabel);
      labelMap.put(keyBytes17, sharedLabel);
      labelMap.put(keyBytes18, sharedLabel);
      labelMap.put(keyBytes19, sharedLabel);
      labelMap.put(keyBytes20, sharedLabel);
      labelMap.put(keyBytes21, sharedLabel);
      labelMap.put(keyBytes22, sharedLabel);
      labelMap.put(keyBytes23, sharedLabel);
      labelMap.put(keyBytes24, sharedLabel);
      maskList.add(maskBlockTail);
      maskList.add(maskHeaderAndLastByte);
      maskList.add(maskWithoutMiddleBytes);
      maskList.add(maskWithoutBytes6And8);
      maskList.add(maskWithoutLastByte);
      // stateA is still 0 here and stateB is 1, so the counter is 87. stateB becomes 87, and
      // because 87 is odd the branch body is skipped.
      int counter = stateA + 87;
      stateB = counter % 128;
      if (counter % 2 == 0) {
         // deliberately throws ArithmeticException
         int trap = 48 / 0;
      }
   }

   /**
    * The result is always 16 bytes. The loop runs over mask.length, so the mask may hold at most
    * 16 bytes and the block at least as many as the mask.
    */
   private static byte[] combine(byte[] block, byte[] mask) {
      int counter = stateA + 41;
      stateB = counter % 128;
      byte[] combined = new byte[16];
      int index = 0;

      while(index < mask.length) {
         int step = stateB + 17;
         stateA = step % 128;
         // stateB is not changed inside the loop, so one branch holds for the whole loop. The even
         // branch ANDs byte by byte. The odd branch ORs one byte and jumps by 96, ending the loop
         // for a 16-byte mask. For example, if stateA is 0, stateB becomes 41 and the step is 58,
         // so every byte is ANDed.
         if (step % 2 == 0) {
            combined[index] = (byte)(mask[index] & block[index]);
            index++;
         } else {
            combined[index] = (byte)(mask[index] | block[index]);
            index += 96;
         }
      }

      return combined;
   }

   public static boolean checkNxpCard(byte[] uid) throws CloneDetectedException {
      int counter = stateB + 81;
      stateA = counter % 128;
      // A first UID byte of 4 gives false, and any other value gives true. An empty array throws
      // ArrayIndexOutOfBoundsException.
      if (uid[0] == 4) {
         int next = stateA + 27;
         stateB = next % 128;
         return false;
      }

      int next = stateB + 47;
      stateA = next % 128;
      return true;
   }

   // Decodes an obfuscated string literal
   private static String decryptString(String encodedEncString, int keyEncodeByte) {
      char[] encEncryptedString = encodedEncString != null ? encodedEncString.toCharArray() : null;
      // CharShuffle keeps its loop index and counter in static fields, so decoding holds the
      // shared lock.
      synchronized(CharShuffle.lock) {
         char[] srcArray = CharShuffle.shuffle(key, encEncryptedString, keyEncodeByte);
         CharShuffle.index = 4;

         while(CharShuffle.index < srcArray.length) {
            CharShuffle.counter = CharShuffle.index - 4;
            // From position 4 on, each character is XORed with one of the first four characters,
            // chosen by position modulo 4, and with its offset times key truncated to a char. At
            // position 5, for example, the offset is 1 and the character used is srcArray[1].
            srcArray[CharShuffle.index] = (char)(srcArray[CharShuffle.index] ^ srcArray[CharShuffle.index % 4] ^ CharShuffle.counter * key);
            ++CharShuffle.index;
         }

         // The first four characters act only as key material and are left out. The shuffled array
         // must therefore hold at least four characters.
         return new String(srcArray, 4, srcArray.length - 4);
      }
   }

   public static boolean detectCloneCard(byte[] block) throws CloneDetectedException {
      try {
         Iterator<byte[]> masks = maskList.iterator();
         int counter = stateB + 115;
         stateA = counter % 128;

         while(masks.hasNext()) {
            int step = stateB + 85;
            stateA = step % 128;
            String label;
            if (step % 2 == 0) {
               label = lookupLabel(combine(block, masks.next()));
               // An empty label means the masked block matched no pattern, so the next mask is
               // tried.
               if (label.isEmpty()) {
                  continue;
               }
            } else {
               label = lookupLabel(combine(block, masks.next()));
               boolean empty = label.isEmpty();
               // deliberately throws ArithmeticException
               int trap = 9 / 0;
               if (empty) {
                  continue;
               }
            }

            int result = stateA + 81;
            stateB = result % 128;
            // An odd result logs the label and reports a clone. An even result logs it and reports
            // false.
            if (result % 2 != 0) {
               NxpLogUtils.d(decryptString("", KeyEvent.getDeadChar(0, 0)).intern(), label);
               return true;
            }

            NxpLogUtils.d(decryptString("", KeyEvent.getDeadChar(1, 1)).intern(), label);
            return false;
         }

         // This line is reached when no mask produced a label.
         return false;
      } catch (Exception e) {
         // Any exception from combine, lookupLabel or logging is logged and reported as no clone.
         NxpLogUtils.e(decryptString("", Color.argb(0, 0, 0, 0)).intern(), e.getMessage(), e);
         return false;
      }
   }

   static void initKey() {
      // Runs first in the static initializer, so every label is decoded with this key.
      key = -8721217518385744902L;
   }

   private static String lookupLabel(byte[] pattern) {
      int counter = stateB + 123;
      stateA = counter % 128;
      // A linear scan is needed because byte-array keys hash by identity.
      Iterator<byte[]> keys = labelMap.keySet().iterator();
      if (counter % 2 != 0) {
         // deliberately throws ArithmeticException
         int trap = 91 / 0;
      }

      byte[] candidate;
      do {
         if (!keys.hasNext()) {
            return "";
         }
         candidate = keys.next();
      } while (!Arrays.equals(pattern, candidate));

      int found = stateB + 47;
      stateA = found % 128;
      // The candidate is the stored instance itself, so get finds its label.
      return labelMap.get(candidate);
   }
}
