/*
 * Converts bytes to text. The ASCII helpers map each byte to a char from 0 to 255 and can skip
 * zero bytes, and the hex helper writes two lowercase digits per byte.
 */
package app.bytes;

public abstract class ByteStrings {

  /**
   * BleController.start compares this value to decide whether trial mode starts.
   */
  public static String defaultKey = "123321";

  public static String bytesToAscii(byte[] binaryData, int offset) {
    return bytesToAsciiFrom(binaryData, offset, true);
  }

  public static String bytesToAsciiRange(byte[] binaryData,
    int offset, int count, Boolean ignoresNull) {
    StringBuilder c = new StringBuilder(10);

    // Stops at the array end or after count bytes, whichever comes first.
    for (int ii = offset; (ii < binaryData.length) && (ii - offset < count); ii++) {
      byte b = binaryData[ii];
      if (!ignoresNull || b != 0) {
        c.append((char) (b & 0xFF));
      }
    }
    return c.toString();
  }

  public static String bytesToAsciiFrom(byte[] binaryData, int offset, Boolean ignoresNull) {
    int count = binaryData.length - offset;

    return bytesToAsciiRange(binaryData, offset, count, ignoresNull);
  }

  public static String bytesToHexAll(byte[] data) {
    return bytesToHex(data, 0, data.length);
  }

  public static String bytesToHex(byte[] data, int offset, int count) {
    StringBuilder strBuilder = new StringBuilder("");
    if (data == null || data.length <= 0) {
      return null;
    }

    for (int i = offset; i < offset + count; i++) {
      // Masking turns a negative byte into 0 to 255: byte -1 gives "ff", and 0x0A gives "a", which
      // is padded to "0a" below.
      String hexString = Integer.toHexString(0xFF & data[i]);
      if (hexString.length() < 2) {
        strBuilder.append(0);
      }
      strBuilder.append(hexString);
    }

    return strBuilder.toString();
  }

}
