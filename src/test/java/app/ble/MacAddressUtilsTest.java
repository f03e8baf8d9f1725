/*
 * Checks that normalizeMac strips -, space, . and , separators and lowercases, yielding null
 * unless 32 characters remain. Also checks that isValidMac is true only when normalizing succeeds,
 * and false for null.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MacAddressUtilsTest {
    @Test
    public void normalizeStripsSeparatorsAndKeepsOnly32Characters() {
        assertEquals("e2c56db5dffb48d2b060d0f5a71096e0",
                MacAddressUtils.normalizeMac("E2C56DB5-DFFB 48D2.B060,D0F5A71096E0"));
        // Only twelve characters remain after stripping, so the result is null.
        assertNull(MacAddressUtils.normalizeMac("AA-BB-CC-DD-EE-FF"));
        assertNull(MacAddressUtils.normalizeMac(""));
    }

    @Test
    public void validOnlyWhenItNormalizes() {
        assertTrue(MacAddressUtils.isValidMac("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"));
        assertFalse(MacAddressUtils.isValidMac("AA:BB:CC:DD:EE:FF"));
        assertFalse(MacAddressUtils.isValidMac(null));
    }
}
