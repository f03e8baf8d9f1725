package app.parse;

/**
 * System property and runtime look-ups behind NumberParser.
 */
abstract class ParseSupport {
  static int count() {
    return Runtime.getRuntime().availableProcessors();
  }

  /**
   * Returns null when the property is unset or may not be read.
   */
  static String decode(String key) {
    // A security manager may refuse the read, which is then treated as unset.
    try {
      return System.getProperty(key);
    } catch (SecurityException e) {
      return null;
    }
  }
}
