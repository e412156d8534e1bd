/*
 * Encrypts and decrypts byte arrays in LRICB mode on top of the LRP evaluation inherited from
 * Lrp_Eval. Each 16-byte block goes through AES with a key obtained by evaluating the current
 * counter value, and the counter is incremented once per block. doEnc and doDec both call doCrypt.
 * doCrypt checks the input, works out the block count and how many low counter nibbles change,
 * evaluates the fixed high nibbles once as a checkpoint, then evaluates only the changing nibbles
 * for each block. The stateA and stateB counters are static, so all instances share them.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.charshuffle.DecodeState;

import java.math.BigInteger;
import java.util.Arrays;

class Lrp_LRICB
  extends Lrp_Eval
{
  private static boolean useBytes = true;
  // Counters driving the opaque branch conditions
  private static int stateA = 0;
  private static int stateB = 1;
  private static char[] charTable = {};
  private static boolean useDirectKey = true;
  private static int offset = 225;
  /**
   * Key index passed to generateSecretPlaintexts at construction and to rewindUpdatedKey at the
   * start of every doCrypt call.
   */
  private final int encryptionKeyIndex;
  
  public Lrp_LRICB(byte[] key, int encryptionKeyIndex)
  {
    super(key);
    this.encryptionKeyIndex = encryptionKeyIndex;
    generateSecretPlaintexts(encryptionKeyIndex);
  }
  
  public byte[] doEnc(byte[] counter, int counterNibbles, byte[] data, boolean padding)
    throws Exception
  {
    stateA = (stateB + 113) % 128;
    int parity = (stateB + 113) % 2;
    byte[] result = doCrypt(counter, counterNibbles, data, padding, true);
    if (((stateA = (stateB + 125) % 128) % 2 != 0)) {
      int length = ((Object[]) null).length;
    }
    return result;
  }
  
  public byte[] doDec(byte[] counter, int counterNibbles, byte[] data, boolean padding)
    throws Exception
  {
    int state = stateA + 89;
    stateB = state % 128;
    return (state % 2 == 0 ? 70 : 54) != 70
        ? doCrypt(counter, counterNibbles, data, padding, false)
        : doCrypt(counter, counterNibbles, data, padding, false);
  }
  
  // Each 16-byte block is processed with a key evaluated from the running counter.
  private byte[] doCrypt(byte[] counter, int counterNibbles, byte[] data, boolean padding, boolean encrypt)
    throws Exception
  {
    validateInput(data, padding);
    // The counter bytes are read as an unsigned big-endian value, so a leading byte with its high
    // bit set does not make the value negative.
    BigInteger counterValue = new BigInteger(1, counter);
    int numBlocks = getNumBlocks(data, padding, encrypt);
    int numChangingNibbles = getNumChangingNibbles(counterNibbles, data, counterValue, numBlocks);
    byte[] output = new byte[numBlocks << 4];
    rewindUpdatedKey(encryptionKeyIndex);
    // Only the low numChangingNibbles nibbles differ across this call's counter values. The
    // leading counterNibbles - numChangingNibbles nibbles are therefore evaluated once and stored
    // with setCheckpoint, and each per-block doEval passes true with only the changing nibbles.
    setCheckpoint(doEval(counter, counterNibbles - numChangingNibbles, false));
    for (int block = 0; block < numBlocks; block++)
    {
      int length = data.length;
      int start = block << 4;
      // The last slice may be short because Math.min keeps it inside data. For example, 20 bytes
      // give a second slice of 4 bytes, which the final transformation pads to 16.
      System.arraycopy(LRP_LRICB_FinalTransformation(Arrays.copyOfRange(data, start, Math.min(length - start, 16) + start),
          doEval(getReducedIV(counterValue, numChangingNibbles), numChangingNibbles, true), encrypt), 0, output, start, 16);
      counterValue = counterValue.add(BigInteger.ONE);
      // The counter wraps to zero once it needs more than counterNibbles*4 bits. With 2 nibbles,
      // 0xFF + 1 = 0x100 has bitLength 9 > 8 and becomes 0.
      if (counterValue.bitLength() > counterNibbles << 2)
      {
        counterValue = BigInteger.ZERO;
        int state = stateA + 17;
        stateB = state % 128;
        int parity = state % 2;
      }
    }
    // Padding is stripped only on decryption and only when padding is set; encryption output keeps
    // its full block count.
    if ((encrypt ? 1 : 0) != 1)
    {
      int state = stateA + 21;
      stateB = state % 128;
      if (state % 2 == 0)
      {
        int length = ((Object[]) null).length;
        if (!padding) {
          return output;
        }
      }
      else if ((padding ? 99 : 5) != 99)
      {
        return output;
      }
      output = stripPadding(output);
    }
    return output;
  }
  
  // Removes the trailing zero bytes and the 0x80 marker byte.
  private byte[] stripPadding(byte[] padded)
  {
    int length = padded.length;
    int count = 0;
    // Counts bytes from the end up to and including the first Byte.MIN_VALUE (0x80) byte met. For
    // example, 5 data bytes, 0x80 and 10 zeros give count 11 and a 5-byte result. If the whole
    // array is counted, because no marker exists or it sits at index 0, the result is empty.
    for (int pos = length - 1; (pos >= 0 ? 51 : 35) != 35; pos--)
    {
      count++;
      if ((padded[pos] != Byte.MIN_VALUE ? 1 : 0) == 0) {
        break;
      }
    }
    byte[] result;
    if ((padded.length != count ? 0 : 1) != 0)
    {
      stateB = (stateA + 103) % 128;
      int parity = (stateA + 103) % 2;
      result = new byte[0];
    }
    else
    {
      result = Arrays.copyOfRange(padded, 0, padded.length - count);
      stateA = (stateB + 79) % 128;
      int parity = (stateB + 79) % 2;
    }
    return result;
  }
  
  /**
   * A short block gets a marker byte right after its data and zeros after that, so an empty block
   * becomes the marker followed by 15 zeros. A full 16-byte block is copied unchanged, then AES
   * runs in the direction given by encrypt.
   */
  private byte[] LRP_LRICB_FinalTransformation(byte[] block, byte[] key, boolean encrypt)
  {
    byte[] padded = new byte[16];
    if (block.length < 16)
    {
      int state = stateB + 93;
      stateA = state % 128;
      if ((state % 2 != 0 ? 54 : 17) != 54) {
        padded[block.length] = Byte.MIN_VALUE;
      } else {
        padded[block.length] = 8;
      }
    }
    if (block.length > 0)
    {
      System.arraycopy(block, 0, padded, 0, block.length);
      stateB = (stateA + 55) % 128;
      int parity = (stateA + 55) % 2;
    }
    return aesOperation(key, padded, encrypt);
  }
  
  /**
   * Builds the IV from the counter value modulo 16^nibbles, right-aligned in (nibbles+1)/2 bytes.
   * For an odd nibble count the value is shifted left. For example, with nibbles 3 and counter
   * 0x1ABC the value is 0xABC, and a shift of four bits gives 0xABC0, which fills two bytes.
   */
  private byte[] getReducedIV(BigInteger counterValue, int nibbles)
  {
    int state = stateA + 85;
    stateB = state % 128;
    int parity = state % 2;
    BigInteger reduced = counterValue.mod(BigInteger.valueOf(2L).pow(nibbles << 2));
    int skip = 1;
    if ((nibbles & 1) == 1)
    {
      int nextState = stateA + 57;
      stateB = nextState % 128;
      reduced = reduced.shiftLeft((nextState % 2 == 0 ? 0 : 1) != 1 ? 3 : 4);
    }
    int ivLength = (nibbles + 1) / 2;
    byte[] iv = new byte[ivLength];
    // toByteArray is signed and may add a leading zero byte: 0xABC0 gives 00 AB C0, three bytes
    // for a two-byte IV. skip then drops that byte and destPos = 2 - 3 + 1 = 0. A shorter array is
    // copied from index 0 and right-aligned, leaving leading zeros.
    byte[] raw = reduced.toByteArray();
    if ((raw.length > ivLength ? 26 : 90) != 26) {
      skip = 0;
    }
    int destPos = ivLength - raw.length + skip;
    try
    {
      System.arraycopy(raw, skip, iv, destPos, raw.length - skip);
    }
    catch (Exception e)
    {
      // If the copy fails, a message is printed and the IV is returned without the counter bytes.
      System.out.println(decodeString(126 - TextUtils.lastIndexOf("", '0', 0, 0), null, null, "").intern());
      return iv;
    }
    int lastState = stateA + 29;
    stateB = lastState % 128;
    int lastParity = lastState % 2;
    return iv;
  }
  
  private static int getNumChangingNibbles(int maxNibbles, byte[] data, BigInteger counterValue, int numBlocks)
    throws Exception
  {
    stateA = (stateB + 75) % 128;
    int parity = (stateB + 75) % 2;
    // XOR of the start counter and the counter after numBlocks increments marks every bit that
    // changes, and its bit length rounded up to whole nibbles gives the count. For example, 0x0F
    // with 2 blocks: 0x0F xor 0x11 = 0x1E, 5 bits, (5+3)/4 = 2. The result is capped at
    // maxNibbles.
    int needed = (counterValue.xor(counterValue.add(BigInteger.valueOf(numBlocks))).bitLength() + 3) / 4;
    if (needed <= maxNibbles)
    {
      maxNibbles = needed;
    }
    else
    {
      stateA = (stateB + 7) % 128;
      if (((stateB + 7) % 2 != 0))
      {
        int trap = 36 / 0;
      }
    }
    stateA = (stateB + 75) % 128;
    if (((stateB + 75) % 2 != 0))
    {
      ((Lrp_LRICB) null).superHashCode();
    }
    return maxNibbles;
  }
  
  private static int getNumBlocks(byte[] data, boolean padding, boolean encrypt)
  {
    int blocks;
    if (!padding || !encrypt)
    {
      // Without padding, or when decrypting, the count is the data length in 16-byte blocks
      // rounded up.
      blocks = (data.length + 15) / 16;
      stateB = (stateA + 73) % 128;
      int parity = (stateA + 73) % 2;
    }
    else
    {
      int state = stateB + 53;
      stateA = state % 128;
      // Padded encryption uses (len+16)/16, which always leaves room for the marker: 16 bytes give
      // 2 blocks and 5 bytes give 1.
      blocks = state % 2 != 0 ? data.length - 23 + 98 : (data.length + 16) / 16;
    }
    return blocks;
  }
  
  private static void validateInput(byte[] data, boolean padding)
    throws Exception
  {
    // Empty data is accepted only with padding. Without padding the length must also be a multiple
    // of 16, otherwise an Exception is thrown.
    check:
    {
      if (data.length == 0)
      {
        int state = stateB + 99;
        stateA = state % 128;
        if (state % 2 != 0)
        {
          int length = ((Object[]) null).length;
          if (padding) {
            break check;
          }
        }
        else if (padding)
        {
          break check;
        }
        throw new Exception(decodeString(127 - (ViewConfiguration.getJumpTapTimeout() >> 16), null, null, "")
            .intern());
      }
    }
    if (!padding)
    {
      stateB = (stateA + 57) % 128;
      int parity = (stateA + 57) % 2;
      if (data.length % 16 != 0) {
        throw new Exception(decodeString(Color.rgb(0, 0, 0) + 16777343, null, null, "")
            .intern());
      }
    }
  }
  
  // Decodes an obfuscated string constant through the character table.
  private static String decodeString(int shift, String chars, int[] codes, String bytes)
  {
    try
    {
      byte[] byteCodes = (byte[]) (bytes != null ? bytes.getBytes("") : bytes);
      char[] charCodes = (char[]) (chars != null ? chars.toCharArray() : chars);
      String result;
      // The lock guards DecodeState's static index and length, which the loops below use as their
      // counters, so concurrent calls do not interleave.
      synchronized (DecodeState.lock)
      {
        char[] table = charTable;
        int base = offset;
        if (useBytes)
        {
          char[] decoded = new char[DecodeState.length = byteCodes.length];
          DecodeState.index = 0;
          while (DecodeState.index < DecodeState.length)
          {
            // Source codes are read in reverse order and offset by shift into charTable, and
            // offset is then subtracted from the table entry.
            decoded[DecodeState.index] = (char) (table[byteCodes[DecodeState.length - 1
                - DecodeState.index] + shift] - base);
            DecodeState.index++;
          }
          return new String(decoded);
        }
        if (useDirectKey)
        {
          char[] decoded = new char[DecodeState.length = charCodes.length];
          DecodeState.index = 0;
          while (DecodeState.index < DecodeState.length)
          {
            decoded[DecodeState.index] = (char) (table[charCodes[DecodeState.length - 1
                - DecodeState.index] - shift] - base);
            DecodeState.index++;
          }
          return new String(decoded);
        }
        char[] decoded = new char[DecodeState.length = codes.length];
        DecodeState.index = 0;
        while (DecodeState.index < DecodeState.length)
        {
          decoded[DecodeState.index] = (char) (table[codes[DecodeState.length - 1 - DecodeState.index]
              - shift] - base);
          DecodeState.index++;
        }
        result = new String(decoded);
      }
      return result;
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Rethrows any Throwable, checked or not, without declaring it. The cast to T is unchecked and
   * erased, so the original exception propagates unchanged.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
  
  private int superHashCode()
  {
    return super.hashCode();
  }
}
