/*
 * Checks how NumberParser reads the system property KEY as an int, long or boolean. An unset key
 * gives the default. A value that is no number or out of range throws IllegalStateException naming
 * both key and value. The fallback mask replaces the bounds the caller left out.
 */
package app.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class NumberParserTest {
  static final String KEY = "app.parse.test.value";

  /**
   * System properties are shared by the whole JVM, so KEY is cleared after each test.
   */
  @After
  public void clear() {
    System.clearProperty(KEY);
  }

  @Test
  public void unsetGivesDefaultAndSetIsParsed() {
    assertEquals(7, NumberParser.readIntValue(KEY, 7, 0, 10));
    System.setProperty(KEY, "5");
    assertEquals(5, NumberParser.readIntValue(KEY, 7, 0, 10));
    assertEquals(5L, NumberParser.readLongValue(KEY, 7L, 0L, 10L));
  }

  @Test
  public void noNumberOrOutOfRangeThrows() {
    assertInvalid("five");
    assertInvalid("11");
    assertInvalid("-1");
  }

  @Test
  public void booleanIsTrueOnlyForTrue() {
    // Unset gives the default. TRUE matches in any letter case, and yes reads false even with a
    // default of true.
    assertTrue(NumberParser.readBooleanValue(KEY, true));
    System.setProperty(KEY, "TRUE");
    assertTrue(NumberParser.readBooleanValue(KEY, false));
    System.setProperty(KEY, "yes");
    assertFalse(NumberParser.readBooleanValue(KEY, true));
  }

  @Test
  public void fallbackMaskReplacesLeftOutBounds() {
    System.setProperty(KEY, "1");
    // Mask 4 lowers min from 5 to 1, so 1 is accepted. Mask 8 lifts max from 10 to Long.MAX_VALUE,
    // so 99999999999 passes.
    assertEquals(1, NumberParser.readIntWithDefault(KEY, 7, 5, 10, 4, null));
    System.setProperty(KEY, "99999999999");
    assertEquals(99999999999L, NumberParser.readLongWithDefault(KEY, 7L, 5L, 10L, 8, null));
    System.setProperty(KEY, "0");
    try {
      // With min lowered to 1, 0 still fails.
      NumberParser.readIntWithDefault(KEY, 7, 5, 10, 4, null);
      fail("0 is below the default min of 1");
    } catch (IllegalStateException expected) {
    }
  }

  private static void assertInvalid(String value) {
    System.setProperty(KEY, value);
    try {
      NumberParser.readIntValue(KEY, 7, 0, 10);
      fail(value + " was accepted");
    } catch (IllegalStateException e) {
      // The message must name both the key and the rejected value.
      assertTrue(e.getMessage().contains(KEY) && e.getMessage().contains(value));
    }
  }
}
