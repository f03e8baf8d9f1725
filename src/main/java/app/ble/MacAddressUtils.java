/*
 * Normalizes address text and checks its length.
 */
package app.ble;

public abstract class MacAddressUtils {
    // Strips separators and lowercases; only 32-character results are accepted.
    public static String normalizeMac(String mac) {
        if (mac != null && !mac.isEmpty()) {
            // Colons are not removed, so "AA:BB:CC:DD:EE:FF" stays 17 characters and is rejected,
            // while a 36-character dashed 8-4-4-4-12 string becomes 32 and passes.
            mac = mac.replace("-", "");
            mac = mac.replace(" ", "");
            mac = mac.replace(".", "");
            mac = mac.replace(",", "");
            mac = mac.toLowerCase();
            return mac.length() != 32 ? null : mac;
        } else {
            return null;
        }
    }

    /**
     * True exactly when normalizeMac accepts the input.
     */
    public static boolean isValidMac(String mac) {
        if (mac == null) {
            return false;
        }
        String normalized = normalizeMac(mac);
        return normalized != null && normalized.length() == 32;
    }
}
