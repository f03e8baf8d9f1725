package app.parse;

/**
 * Reads system properties as numbers and booleans for NumberParser.
 */
abstract class NumberSupport {
  static int parseInt(String key, int defaultValue, int min, int max) {
    // The cast cannot overflow, because parseLong returns only the default or a value within
    // min..max, and all of those are ints.
    return (int) parseLong(key, defaultValue, min, max);
  }

  /**
   * The default when the property is unset; a value that is no number or lies outside min..max
   * throws IllegalStateException.
   */
  static long parseLong(String key, long defaultValue, long min, long max) {
    String value = ParseSupport.decode(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      // Long.parseLong does not trim, so a value with surrounding spaces is rejected like any
      // other non-number.
      long result = Long.parseLong(value);
      if (result >= min && result <= max) {
        return result;
      }
    } catch (NumberFormatException e) {
      // reported below, as a value out of range is
    }
    throw new IllegalStateException("Invalid value of system property " + key + ": " + value);
  }

  static boolean parseBoolean(String key, boolean defaultValue) {
    String value = ParseSupport.decode(key);
    // Any set value other than "true" in any case, such as "yes" or "1", gives false rather than
    // the default.
    return value == null ? defaultValue : value.equalsIgnoreCase("true");
  }

  /**
   * fallback is a bit mask of the bounds the caller left out: with bit 4 set, min is 1; with bit 8
   * set, max is the type's largest value. method is not used.
   */
  static int parseIntWithDefault(String key,
    int defaultValue,
    int min,
    int max,
    int fallback,
    Object method) {
    // Bits other than 4 and 8 are ignored. For example, fallback 4 with min 5 accepts "1" and
    // rejects "0".
    return parseInt(key, defaultValue,
      (fallback & 4) != 0 ? 1 : min,
      (fallback & 8) != 0 ? Integer.MAX_VALUE : max);
  }

  static long parseLongWithDefault(String key,
    long defaultValue,
    long min,
    long max,
    int fallback,
    Object method) {
    return parseLong(key, defaultValue,
      (fallback & 4) != 0 ? 1 : min,
      (fallback & 8) != 0 ? Long.MAX_VALUE : max);
  }
}
