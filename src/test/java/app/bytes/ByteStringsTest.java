/*
 * Checks ByteStrings' ASCII and hex conversions of byte arrays.
 */
package app.bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteStringsTest {
  @Test
  public void asciiSkipsZeroBytes() {
    // Starting at index 1 gives b, the zero byte is dropped, then c follows.
    assertEquals("bc", ByteStrings.bytesToAscii(new byte[] {'a', 'b', 0, 'c'}, 1));
  }

  @Test
  public void hexPadsEachByteAndEmptyIsNull() {
    assertEquals("0aff00", ByteStrings.bytesToHexAll(new byte[] {0x0a, (byte) 0xff, 0}));
    // One byte read from index 1 gives ff.
    assertEquals("ff", ByteStrings.bytesToHex(new byte[] {0x0a, (byte) 0xff, 0}, 1, 1));
    assertNull(ByteStrings.bytesToHexAll(new byte[0]));
  }
}
