/*
 * Link phases of a BleDevice; Disconnected is its starting state.
 */
package app.ble;

public enum ConnectionState {
    Connecting,
    Connected,
    Disconnecting,
    Disconnected;
}
