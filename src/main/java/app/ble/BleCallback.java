/*
 * Listener interface for per-device events keyed by address: data received or written, device
 * found or lost, RSSI changes and connection-state changes.
 */
package app.ble;

public interface BleCallback {
    void onDataNotified(String addr, byte[] data, String text);

    void onDataWritten(String addr, byte[] data, String text);

    void onDeviceEvent(DeviceEvent event);

    void onRssiChanged(String addr, int oldVal, int newVal);

    void onStateChanged(String addr, ConnectionState oldState, ConnectionState newState);
}
