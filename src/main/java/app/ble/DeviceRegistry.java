/*
 * A concurrent map from address to BleDevice, shared by scan, timer and flow code; getAllDevices
 * returns a new list, so callers iterate a snapshot while devices are added.
 */
package app.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceRegistry {
    volatile ConcurrentHashMap<String, BleDevice> devices = new ConcurrentHashMap<>();

    public BleDevice getDevice(String address) {
        // ConcurrentHashMap rejects null keys, so a null address returns null before get is
        // called.
        return address != null ? this.devices.get(address) : null;
    }

    public List<BleDevice> getAllDevices() {
        return new ArrayList<>(this.devices.values());
    }

    /**
     * A null address makes put throw NullPointerException.
     */
    public BleDevice getOrCreateDevice(String address) {
        BleDevice result = this.getDevice(address);
        if (result == null) {
            result = new BleDevice(address);
            this.devices.put(address, result);
        }

        return result;
    }
}
