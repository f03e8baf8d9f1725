/*
 * A found or lost notice for one address; lost events carry no device.
 */
package app.ble;

public class DeviceEvent {
    public boolean isFound;

    public String address;

    public BleDevice device;
}
