/*
 * Each method passes its arguments unchanged to ParseSupport (count and decode) or NumberSupport
 * (int, long and boolean reads, with and without a fallback). Defaults, bounds and fallback
 * handling are decided there, and nothing is computed here.
 */
package app.parse;

public abstract class NumberParser {
  public static final int getCount() {
    return ParseSupport.count();
  }
  
  public static final int readIntValue(String key, int defaultValue, int min, int max) {
    return NumberSupport.parseInt(key, defaultValue, min, max);
  }
  
  public static final long readLongValue(String key, long defaultValue, long min, long max) {
    return NumberSupport.parseLong(key, defaultValue, min, max);
  }
  
  public static final String decodeString(String key) {
    return ParseSupport.decode(key);
  }
  
  public static final boolean readBooleanValue(String key, boolean defaultValue) {
    return NumberSupport.parseBoolean(key, defaultValue);
  }
  
  /**
   * fallback and method are handed through untouched; NumberSupport defines what they do.
   */
  public static int readIntWithDefault(String key,
    int defaultValue,
    int min,
    int max,
    int fallback,
    Object method) {
    return NumberSupport.parseIntWithDefault(key, defaultValue, min, max, fallback, 
      method);
  }
  
  public static long readLongWithDefault(String key,
    long defaultValue,
    long min,
    long max,
    int fallback,
    Object method) {
    return NumberSupport.parseLongWithDefault(key, defaultValue, min, max, fallback, 
      method);
  }
}
