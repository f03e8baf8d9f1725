/*
 * Links scanner and GATT callbacks to the per-address BleDevice records in a DeviceRegistry. A
 * scan result creates or updates a device, marks it advertising and posts a found event to the
 * main looper. Connect and disconnect callbacks change only devices already in the registry. The
 * three list methods take a snapshot of all devices and filter it by advertising flag, state and
 * state age for the connection flow. A 3 s timer, started by the constructor, turns long-silent
 * disconnected devices into lost events.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class DeviceManager {
    volatile DeviceRegistry registry = new DeviceRegistry();
    BleController manager;
    Timer timer;

    DeviceManager(BleController manager) {
        this.manager = manager;
        this.startLostTimer();
    }

    private void notifyDeviceFound(String addr, BleDevice device) {
        DeviceEvent ev = new DeviceEvent();
        ev.isFound = true;
        ev.address = addr;
        ev.device = device;

        for (BleCallback cb : this.manager.getListeners()) {
            cb.onDeviceEvent(ev);
        }

    }

    public BleDevice getDevice(String address) {
        return this.registry.getDevice(address);
    }

    /**
     * Connecting devices are included too, so a device whose attempt has not finished is offered
     * again on the next cycle.
     */
    ArrayList<BleDevice> getDevicesToConnect() {
        ArrayList<BleDevice> devices = new ArrayList<>();
        for (BleDevice device : this.registry.getAllDevices()) {
            ConnectionState state = device.getState();
            if (device.advertising && (state == ConnectionState.Disconnected || state == ConnectionState.Connecting)) {
                devices.add(device);
            }
        }

        return devices;
    }

    ArrayList<BleDevice> getDevicesToDisconnect() {
        ArrayList<BleDevice> devices = new ArrayList<>();
        for (BleDevice device : this.registry.getAllDevices()) {
            ConnectionState state = device.getState();
            if (device.advertising && (state == ConnectionState.Connected || state == ConnectionState.Disconnecting)) {
                devices.add(device);
            }
        }

        return devices;
    }

    /**
     * Example: a device that connected at time t is listed from t + 3001 onward, and stays listed
     * because stateChangedAt moves only on real state changes.
     */
    ArrayList<BleDevice> getStaleConnectedDevices() {
        ArrayList<BleDevice> staleDevices = new ArrayList<>();
        for (BleDevice device : this.registry.getAllDevices()) {
            if (device.device != null && device.gatt != null) {
                ConnectionState state = device.getState();
                long sinceState = device.getTimeSinceStateChange();
                if (state == ConnectionState.Connected && sinceState > 3000L) {
                    staleDevices.add(device);
                }
            }
        }

        return staleDevices;
    }

    /**
     * Addresses never seen in a scan are ignored, because the registry is not extended here.
     */
    public void onConnected(String addr, BluetoothGatt gatt) {
        BleDevice device = this.registry.getDevice(addr);
        if (device != null) {
            device.gatt = gatt;
            device.setState(ConnectionState.Connected);
        }

    }

    public void onConnecting(String addr, BluetoothGatt gatt) {
        BleDevice device = this.registry.getDevice(addr);
        if (device != null) {
            device.gatt = gatt;
            device.setState(ConnectionState.Connecting);
        }

    }

    /**
     * BleDevice.disconnect marks the device Disconnected now and closes GATT after a delay.
     */
    public void onDisconnected(String address) {
        BleDevice device = this.registry.getDevice(address);
        if (device != null) {
            device.disconnect();
        }

    }

    /**
     * setAdvData runs before updateRssi, and advertising is set after both. A found event is
     * posted for every result, not only the first.
     */
    public void onScanResult(String addr, BluetoothDevice device, int rssi, byte[] scanRecord) {
        BleDevice bleDevice = this.registry.getOrCreateDevice(addr);
        bleDevice.address = addr;
        bleDevice.device = device;
        bleDevice.setAdvData(scanRecord);
        long now = System.currentTimeMillis();
        bleDevice.updateAdvTime(now);
        bleDevice.updateRssi(rssi);
        bleDevice.advertising = true;
        (new Handler(Looper.getMainLooper())).post(() -> this.notifyDeviceFound(addr, bleDevice));
    }

    // Every 3 s reports disconnected devices that have not advertised within the timeout as lost, once
    // until they advertise again.
    void startLostTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new TimerTask() {
                private void notifyLost(String addr) {
                    DeviceEvent ev = new DeviceEvent();
                    ev.isFound = false;
                    ev.address = addr;
                    ev.device = null;
                    for (BleCallback cb : DeviceManager.this.manager.getListeners()) {
                        cb.onDeviceEvent(ev);
                    }

                }

                public void run() {
                    for (BleDevice device : DeviceManager.this.registry.getAllDevices()) {
                        if (ConnectionState.Disconnected == device.getState() && device.advertising) {
                            long age = device.getTimeSinceAdv();
                            // connectTimeout is compared against milliseconds since the last
                            // advertisement.
                            if (age >= DeviceManager.this.manager.connectTimeout) {
                                // The address is copied out because the event is built later on
                                // the main looper.
                                String address = device.address;
                                device.advertising = false;
                                (new Handler(Looper.getMainLooper())).post(() -> {
                                    notifyLost(address);
                                });
                            }
                        }
                    }

                }
            }, 0L, 3000L);
        }

    }
}
