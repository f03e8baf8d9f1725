/*
 * Supplies four fixed UUIDs. Each is built by replacing one character throughout a string literal
 * and parsing the result with UUID.fromString, so every call returns a new UUID object.
 */
package app.ble;

import java.util.UUID;

abstract class BleUuids {
    static final UUID cccDescriptorUuid() {
        return UUID.fromString("00002a02-0000-1000-8000-00805fab34fb".replace('a', '9'));
    }

    static final UUID rxCharUuid() {
        return UUID.fromString("6e400002-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a'));
    }

    static final UUID txCharUuid() {
        return UUID.fromString("6e400003-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a'));
    }

    static final UUID serviceUuid() {
        return UUID.fromString("6e400001-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a'));
    }
}
