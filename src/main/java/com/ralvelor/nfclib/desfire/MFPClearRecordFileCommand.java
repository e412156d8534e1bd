/*
 * Builds and handles one card command that clears a record file given by its number. generateAPDU
 * puts the file number in as the only header byte. handleResponse checks the status and keeps the
 * response data, which returnResponse then hands back. The access bytes decide whether
 * authentication is needed, and that decides whether the stored communication mode or Plain is
 * reported for the command and the response.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.view.View;

import com.charshuffle.CharShuffle;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPClearRecordFileCommand
  extends AbstractMIFAREPrimeCommand
{
  private static final String TAG;
  private final int fileNumber;
  private final MFPCard.CommunicationMode commMode;
  private final byte readAccess;
  private final byte readWriteAccess;
  private final byte writeAccess;
  /**
   * Null until handleResponse runs; returnResponse returns it as is.
   */
  private byte[] responseData = null;
  private final ILogger mLogger;
  private static long decoderKey;
  // Counters driving the opaque branch conditions
  private static int stateA;
  private static int stateB;
  
  MFPClearRecordFileCommand(int fileNumber, MFPCard.CommunicationMode commMode, byte readAccess, byte readWriteAccess, byte writeAccess)
  {
    this.fileNumber = fileNumber;
    this.commMode = commMode;
    this.readAccess = readAccess;
    this.readWriteAccess = readWriteAccess;
    this.writeAccess = writeAccess;
    // The logger is fetched from the DESFireLightContext singleton once, at construction, and kept
    // for the command's lifetime.
    this.mLogger = DESFireLightContext.getInstance().getLogger();
  }
  
  @Override
  public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format)
  {
    // Class byte -112 is 0x90 and instruction -21 is 0xEB; both parameter bytes are zero.
    MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)-112, (byte)-21, (byte)0, (byte)0);
    byte[] header = new byte[1];
    // The cast keeps only the low 8 bits of fileNumber.
    header[0] = ((byte)this.fileNumber);
    apdu.setCommandHeader(header);
    stateB = (stateA + 3) % 128;
    if ((stateA + 3) % 2 == 0)
    {
      ((MFPClearRecordFileCommand) null).superHashCode();
    }
    return apdu;
  }
  
  @Override
  public void handleResponse(ResponseAPDU apdu)
  {
    logDebug(decodeString("", Color.argb(0, 0, 0, 0) + 1).intern() + apdu);
    // The status code is checked before the data is stored and the command is marked over.
    Error.checkForISO7816Error(apdu.getResponseCode());
    this.responseData = apdu.getResponseData();
    setExecutionOver(true);
    
    stateA = (stateB + 109) % 128;
    if (((stateB + 109) % 2 != 0))
    {
      ((MFPClearRecordFileCommand) null).superHashCode();
    }
  }
  
  @Override
  public boolean isAuthenticationRequired()
  {
    // Only readWriteAccess decides the result: 14 yields false whatever readAccess and writeAccess
    // hold, and any other value yields true.
    if (this.readWriteAccess == 14)
    {
      if (this.readAccess != 14) {
        return false;
      }
      stateB = (stateA + 21) % 128;
      int parity = (stateA + 21) % 2;
      if (this.writeAccess != 14) {
        return false;
      }
      return false;
    }
    stateB = (stateA + 47) % 128;
    int parity = (stateA + 47) % 2;
    return true;
  }
  
  @Override
  public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated)
  {
    // Commands that need no authentication are reported as Plain; otherwise the mode given at
    // construction applies.
    stateB = (stateA + 41) % 128;
    if ((stateA + 41) % 2 == 0) {
      boolean authenticationRequired = isAuthenticationRequired();
      int length = ((Object[]) null).length;
      if (!authenticationRequired) {
        return MFPCard.CommunicationMode.Plain;
      }
    } else if (!isAuthenticationRequired()) {
      return MFPCard.CommunicationMode.Plain;
    }
    stateB = (stateA + 81) % 128;
    if ((stateA + 81) % 2 == 0)
    {
      ((MFPClearRecordFileCommand) null).superHashCode();
    }
    return this.commMode;
  }
  
  @Override
  public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated)
  {
    stateB = (stateA + 103) % 128;
    int parity = (stateA + 103) % 2;
    // Mirrors the command side: the stored mode when authentication is required, Plain otherwise.
    if (isAuthenticationRequired() == true) {
      return this.commMode;
    }
    stateA = (stateB + 81) % 128;
    if ((stateB + 81) % 2 != 0) {
      int length = ((Object[]) null).length;
    }
    return MFPCard.CommunicationMode.Plain;
  }
  
  @Override
  public Object returnResponse()
  {
    stateA = (stateB + 93) % 128;
    int parity = (stateB + 93) % 2;
    // Still null if handleResponse has not run yet.
    byte[] response = this.responseData;
    
    stateA = (stateB + 43) % 128;
    if (((stateB + 43) % 2 != 0))
    {
      ((MFPClearRecordFileCommand) null).superHashCode();
    }
    return response;
  }
  
  private void logDebug(String message)
  {
    if (((stateB = (stateA + 125) % 128) % 2 != 0)) {
      this.mLogger.log(ILogger.LogLevel.DEBUG, decodeString("", -ImageFormat.getBitsPerPixel(0)).intern(), message);
    } else {
      this.mLogger.log(ILogger.LogLevel.DEBUG, decodeString("", -ImageFormat.getBitsPerPixel(1)).intern(), message);
    }
  }
  
  // Decodes an obfuscated string constant; the first four characters carry the XOR mask.
  private static String decodeString(String encoded, int shift)
  {
    char[] chars = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
    String result;
    // The lock guards CharShuffle's static index and counter, which serve as the loop state below.
    synchronized (CharShuffle.lock)
    {
      char[] decoded = CharShuffle.shuffle(decoderKey, chars, shift);
      CharShuffle.index = 4;
      while (CharShuffle.index < decoded.length)
      {
        CharShuffle.counter = (CharShuffle.index - 4);
        // Each character after the first four is XORed with one of those four, chosen by index mod
        // 4, and with its position times decoderKey, truncated to a char.
        decoded[CharShuffle.index] = ((char)(decoded[CharShuffle.index] ^ decoded[(CharShuffle.index % 4)] ^ CharShuffle.counter * decoderKey));
        CharShuffle.index += 1;
      }
      result = new String(decoded, 4, decoded.length - 4);
    }
    return result;
  }
  
  static void initDecoderKey()
  {
    decoderKey = -5097484869680351171L;
  }
  
  private int superHashCode()
  {
    return super.hashCode();
  }
  
  static
  {
    // The key is set first because the TAG decode below reads decoderKey.
    initDecoderKey();
    stateB = 1;
    TAG = decodeString("", 1 - View.MeasureSpec.makeMeasureSpec(0, 0)).intern();
    stateB = (stateA + 55) % 128;
    if ((stateA + 55) % 2 == 0) {
      int length = ((Object[]) null).length;
    }
  }
}
