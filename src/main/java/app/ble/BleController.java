/*
 * Runs the phone's side of Bluetooth LE tag handling. The scan callback drops weak or filtered
 * advertisements and hands the rest to the DeviceManager. connectTag opens a GATT client whose
 * callbacks discover the tag's UART service, enable notifications on its TX characteristic, and
 * pass notified, read and written bytes to listeners on the main thread. Scan timing lives in a
 * ConnectFlowTask that start creates only after the Bluetooth manager and adapter are found, and
 * methods that touch it return early while it is null. Once expired is set, scan results,
 * characteristic callbacks and RSSI reads are ignored.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.bytes.ByteStrings;
import app.permission.PermissionHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 蓝牙控制类
 */
class BleController {
    /**
     * Iterated on the main thread in dispatch and changed by updateListener with no lock.
     */
    protected List<BleCallback> listeners = new ArrayList<>();
    /**
     * Keeps the per-address BleDevice records. Scan results and the connecting, connected and
     * disconnected transitions are reported to it, and the GATT callbacks look devices up in it by
     * address.
     */
    volatile DeviceManager tagRegistry = new DeviceManager(this);
    public boolean verbose = false;
    BluetoothAdapter.LeScanCallback scanCallback;
    BluetoothGattCallback gattCallback;
    BluetoothGattServerCallback serverCallback;
    /**
     * Floor in dBm for accepted advertisements: processScanResult drops any rssi below it, so -100
     * is rejected while -99 passes.
     */
    int minRssi = -99;
    Activity activity;
    BluetoothGattServer gattServer;
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    String deviceName = "JW-ALARM";
    /**
     * Matched by equals against device.getName() in processScanResult. An empty whitelist admits
     * any name not on the blacklist, and the blacklist wins when a name is on both.
     */
    volatile ArrayList nameWhitelist = new ArrayList();
    volatile ArrayList nameBlacklist = new ArrayList();
    volatile ArrayList seenDevices = new ArrayList();
    /**
     * Becomes true only after startLeScan reports success, and is cleared only after stopLeScan;
     * startScan and stopScan check it so each runs once per scan.
     */
    boolean scanning = false;

    /**
     * BleFacade.isReady reports this object's isReady().
     */
    RssiSmoother licenseCheck = new RssiSmoother();
    Timer timer = new Timer();
    /**
     * Set to true by the trial TimerTask in start and never cleared in this class.
     */
    boolean expired = false;

    BleController() {
        // Scan results go through handleScan so the expired check runs before any filtering.
        this.scanCallback = ((device, rssi, scanRecord) -> handleScan(device, rssi, scanRecord));

        this.gattCallback = new BluetoothGattCallback() {

            // Notifications from the tag arrive here. Only the TX characteristic is forwarded to
            // onTagRead, and anything else is ignored.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                if (expired) {
                    return;
                }
                String tagAddr = gatt.getDevice().getAddress();
                if (characteristic.getUuid().equals(BleUuids.txCharUuid())) {
                    onTagRead(tagAddr, characteristic.getValue());
                }
            }

            // Handles a read the phone requested. A successful read of the TX characteristic takes
            // the same path as a notification, and any other status is only logged.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
                if (expired) {
                    return;
                }
                String addr = gatt.getDevice().getAddress();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (characteristic.getUuid().equals(BleUuids.txCharUuid())) {
                        onTagRead(gatt.getDevice().getAddress(), characteristic.getValue());
                    }
                } else {
                    Log.d("TagKit", "失败：手机主动读取Tag数据失败：Tag(" + addr + ")");
                }
            }

            // Confirms a write to the tag. Insufficient authentication is logged and dropped, and
            // a successful write to the RX characteristic is reported through onTagWrite. Other
            // characteristics and other statuses produce nothing, and the UUIDs are compared here
            // by their string form.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {
                if (expired) {
                    return;
                }
                if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    Log.d("TagKit", "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION");
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (characteristic.getUuid().toString().equals(BleUuids.rxCharUuid().toString())) {
                        String tagAddr = gatt.getDevice().getAddress();
                        onTagWrite(tagAddr, characteristic.getValue());
                    }
                }
            }

            // Not gated by expired, so connection bookkeeping goes on after expiry. On connect it
            // starts service discovery, which leads to onServicesDiscovered, and on disconnect it
            // tells the registry.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                String tagAddr = gatt.getDevice().getAddress();
                String info = null;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Returning here also skips the status check at the end of this method.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.requestPermission("android.permission.BLUETOOTH_CONNECT", 0);
                        return;
                    }
                    if (!gatt.discoverServices()) {
                        info = "调用gatt.discoverServices()返回失败";
                        Log.d("TagKit", info);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    tagRegistry.onDisconnected(tagAddr);
                    info = "tag断开了，BTClass.onConnectionStateChange";
                    Log.d("TagKit", info);
                }
                // A failed status widens the scan window by twice the wait plus the interval. With
                // a wait of 2000 ms and an interval of 1000 ms that adds 6000 ms, and it is
                // applied only while the remaining time is not negative.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Throws if the connect flow was never created. This happens when start failed
                    // before that step.
                    BleFacade.extendTimeout((connectFlow.scanWaitMs + connectFlow.scanIntervalMs) * 2);
                }
            }

            // RSSI reads update only devices already in the registry; unknown addresses are
            // ignored.
            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                if (expired) {
                    return;
                }
                String addr = gatt.getDevice().getAddress();
                BleDevice bleDevice = tagRegistry.getDevice(addr);
                if (bleDevice != null) {
                    bleDevice.updateRssi(rssi);
                }
            }

            // Also not gated by expired. The gatt must be stored on the device before
            // enableNotifications, which reads bleDevice.gatt to find the service. The device is
            // marked connected only if the descriptor write was started, and is marked
            // disconnected otherwise.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                String tagAddr = gatt.getDevice().getAddress();
                BleDevice bleDevice = tagRegistry.getDevice(gatt.getDevice().getAddress());
                if (bleDevice == null) {
                    return;
                }
                bleDevice.gatt = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (enableNotifications(tagAddr)) {
                        tagRegistry.onConnected(tagAddr, gatt);
                    } else {
                        tagRegistry.onDisconnected(tagAddr);
                        String info = "Tag断开了，enableTagTXNotification 失败";
                        Log.d("TagKit", info);
                    }
                } else {
                    String info = "Tag断开了，onServicesDiscovered返回失败";
                    Log.d("TagKit", info);
                    tagRegistry.onDisconnected(tagAddr);
                }
            }
        };

        // Passed to openGattServer in ensureGattServer; each handler has an empty body.
        this.serverCallback = new BluetoothGattServerCallback() {
            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                    BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                     BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                                     int offset, byte[] value) {
            }

            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            }

            @Override
            public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattDescriptor descriptor) {
            }

            @Override
            public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset,
                                                 byte[] value) {
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
            }
        };

    }

    /**
     * Lambda target for scanCallback; the expired check is the only step it adds before
     * processScanResult.
     */
    private void handleScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (expired) {
            return;
        }
        processScanResult(device, rssi, scanRecord);
    }

    /**
     * Runs on the main looper, posted by onTagRead. Each registered listener receives the same raw
     * bytes and decoded text, in the order the listeners were added.
     */
    private void dispatchRead(String deviceAddr, byte[] curRawData, String tagData) {
        for (BleCallback bleCallback : this.listeners) {
            bleCallback.onDataNotified(deviceAddr, curRawData, tagData);
        }
    }

    /**
     * Write counterpart of dispatchRead, posted by onTagWrite on the main looper.
     */
    private void dispatchWrite(String deviceAddr, byte[] writtenData, String tagText) {
        for (BleCallback bleCallback : this.listeners) {
            bleCallback.onDataWritten(deviceAddr, writtenData, tagText);
        }
    }

    /**
     * Opens the phone-side GATT server once and adds a primary UART service holding the RX
     * characteristic, which allows write without response plus notify. It returns true at once
     * when the server already exists. Any failure, including an interruption of the short sleep,
     * is logged and returns false.
     */
    boolean ensureGattServer() {
        try {
            if (gattServer == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission("android.permission.BLUETOOTH_CONNECT", 0);
                    return false;
                }
                this.gattServer = bluetoothManager.openGattServer(this.activity, this.serverCallback);
                if (this.gattServer == null) {
                    Log.d("TagKit", "open Gatt Server failed! XXX");
                    return false;
                }
                Thread.sleep(100L);
                BluetoothGattService mobileUartSvc = new BluetoothGattService(BleUuids.serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic mobileUartChar = new BluetoothGattCharacteristic(BleUuids.rxCharUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                if (!mobileUartSvc.addCharacteristic(mobileUartChar)) {
                    Log.d("TagKit", "失败了 ==> mobileUartSvc.addCharacteristic(mobileUartChar)");
                    return false;
                }
                if (!this.gattServer.addService(mobileUartSvc)) {
                    Log.d("TagKit", "失败了 ==> _gattMobile.addService(mobileUartSvc)");
                    return false;
                }
                Log.d("TagKit", "成功 ==> 给手机Gatt添加Uart服务");
            }
            return true;
        } catch (Exception ex) {
            Log.d("TagKit", "出现异常：给手机Gatt添加Uart服务时");
        }
        return false;
    }

    /**
     * Adds time to the connect flow's remaining scan time. Only positive amounts are added, and
     * only while the remaining time is zero or more. For example, 500 ms remaining plus 6000
     * becomes 6500, while a negative remaining value stays as it is.
     */
    public void extendTimeout(long timeoutInMs) {
        if (this.connectFlow == null) return;
        if ((timeoutInMs > 0L) &&
                (this.connectFlow.scanRemainingMs >= 0L)) {
            this.connectFlow.scanRemainingMs += timeoutInMs;
        }
    }

    /**
     * Called when connectGatt returns null. It goes through BleFacade, which forwards to the
     * static controller, to extend the scan window by twice the wait plus the interval and then
     * restart the connect flow's scan.
     */
    void onConnectFailed(String deviceAddr) {
        Log.w("TagKit", "BT连接失败XXX，因为还没有扫描到过此设备，没有对应的gatt" + "，SDK里自动申请一个扫描周期 => " + deviceAddr);
        if (this.connectFlow == null) return;
        long plusTimeoutInMs = (this.connectFlow.scanWaitMs + this.connectFlow.scanIntervalMs) * 2L;
        BleFacade.extendTimeout(plusTimeoutInMs);
        BleFacade.resetTimerIfReady();
    }

    /**
     * Connects to a device already in the registry; with no entry nothing happens. A cached
     * BluetoothDevice is reused, or else one is built from the stored address. Any earlier client
     * is closed first, so the device holds one GATT client at a time. autoConnect is false, so
     * this is a direct connection attempt, and its outcome arrives in
     * gattCallback.onConnectionStateChange.
     */
    void connectTag(String deviceAddr) {
        if (this.bluetoothAdapter == null) {
            return;
        }
        BleDevice bleDevice = this.tagRegistry.getDevice(deviceAddr);
        if (bleDevice == null) {
            return;
        }
        try {
            BluetoothDevice device = bleDevice.device != null ? bleDevice.device : this.bluetoothAdapter.getRemoteDevice(bleDevice.address);
            if (device == null) {
                return;
            }
            if (bleDevice.gatt != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission("android.permission.BLUETOOTH_CONNECT", 0);
                    return;
                }
                bleDevice.gatt.close();
                bleDevice.gatt = null;
            }
            BluetoothGatt gatt = device.connectGatt(this.activity, false, this.gattCallback);
            if (gatt != null) {
                // The registry learns of the connecting state before the device's fields are
                // updated. Exceptions, such as an invalid address rejected by getRemoteDevice, are
                // only logged.
                this.tagRegistry.onConnecting(deviceAddr, gatt);
                bleDevice.gatt = gatt;
                bleDevice.device = device;
            } else {
                onConnectFailed(bleDevice.address);
            }
        } catch (Exception ex) {
            Log.d("TagKit", ex.getMessage() != null ? ex.getMessage() : "");
        }
    }

    /**
     * Precondition: bleDevice.gatt is set and services were discovered, which onServicesDiscovered
     * ensures. Notifications take two steps: the local setCharacteristicNotification, then a write
     * of ENABLE_NOTIFICATION_VALUE to the CCC descriptor on the tag. A true result only means the
     * descriptor write was started. A missing descriptor makes setValue throw, and the catch turns
     * that into false.
     */
    boolean enableNotifications(String deviceAddr) {
        try {
            BleDevice bleDevice = this.tagRegistry.getDevice(deviceAddr);
            if (bleDevice == null) {
                Log.d("TagKit", "tag 对象为空！！！");
                return false;
            }
            BluetoothGattService tagUartService = bleDevice.gatt.getService(BleUuids.serviceUuid());
            if (tagUartService == null) {
                Log.d("TagKit", "tagUartService 为空！！！");
                return false;
            }
            BluetoothGattCharacteristic TxChar = tagUartService
                    .getCharacteristic(BleUuids.txCharUuid());
            if (TxChar == null) {
                Log.d("TagKit", "TxChar 为空！！！");
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission("android.permission.BLUETOOTH_CONNECT", 0);
                return false;
            }
            bleDevice.gatt.setCharacteristicNotification(TxChar, true);
            BluetoothGattDescriptor descriptor = TxChar.getDescriptor(BleUuids.cccDescriptorUuid());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean result = bleDevice.gatt.writeDescriptor(descriptor);
            if (!result) {
                Log.d("TagKit", "tag._gatt.writeDescriptor(desc); 初始化写失败");
            }
            return result;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Restarts the connect flow's scan cycle; has no effect before start has created the flow.
     */
    public void resetTimer() {
        if (this.connectFlow == null) return;
        this.connectFlow.startScan();
    }

    /**
     * Returns the scan wait in ms, or -1 before start.
     */
    public long getTimeout() {
        if (this.connectFlow == null) return -1L;
        return this.connectFlow.scanWaitMs;
    }

    /**
     * Returns the live list, so callers see and can change the controller's own listeners.
     */
    List<BleCallback> getListeners() {
        return this.listeners;
    }

/**
 * Does its work until one call succeeds.
 */
public boolean start(Activity activity, int rssiIntervalCount) {
    // Once the connect flow exists, later calls return true without touching the activity. A call
    // that fails before creating the flow leaves it null, so a later call runs again.
    if (this.connectFlow != null) return true;
    try {
        this.activity = activity;
        PermissionHelper.activity = activity;

        // without the full license key the SDK runs as a trial and stops handling tag events
        if (!ByteStrings.defaultKey.equals("<license-key>")) {
            // A delay of 0 runs the task as soon as the timer thread picks it up, then again every
            // 3,600,000 ms (one hour).
            this.timer.schedule(
                    new TimerTask() {
                        public void run() {
                            BleController.this.expired = true;
                        }
                    }, 0, 3600000L);
            Log.v("TagKit", "---------TagKit Trail Version-------");
            Toast.makeText(this.activity, "TagKit Trail Version.", Toast.LENGTH_LONG).show();
        }
        // "bluetooth" is the Context.BLUETOOTH_SERVICE name, looked up on the application context.
        this.bluetoothManager = ((BluetoothManager) this.activity.getApplicationContext().getSystemService("bluetooth"));
        if (this.bluetoothManager == null) {
            Toast.makeText(
                    this.activity,
                    "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Toast.makeText(
                    this.activity,
                    "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        // The connect flow is created only after the adapter checks pass; until then, every method
        // that reads it returns early.
        if (this.connectFlow == null) {
            this.connectFlow = new ConnectFlowTask();
            // rssiIntervalCount must be set before the flow's start(this), which receives this
            // controller.
            this.connectFlow.rssiIntervalCount = rssiIntervalCount;
            this.connectFlow.start(this);
        }
        return true;
    } catch (Exception ex) {
        Log.d("TagKit", ex.getMessage() != null ? ex.getMessage() : "");
        Toast.makeText(
                this.activity,
                "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!",
                Toast.LENGTH_LONG).show();
    }
    return false;
}

    public boolean isScanning() {
        return this.scanning;
    }

    /**
     * Adding a listener already present does nothing, so each listener is called once per event.
     * Removing an absent listener is a no-op.
     */
    public void updateListener(BleCallback listener, boolean isAdd) {
        if (isAdd) {
            if (!this.listeners.contains(listener))
                this.listeners.add(listener);
        } else this.listeners.remove(listener);
    }

    /**
     * @param device    device
     * @param rssi      rssi
     * @param scanBytes data
     */
    void processScanResult(BluetoothDevice device, int rssi, byte[] scanBytes) {
        // Filters run in this order: null device or record, or rssi under minRssi; missing
        // permission; empty address; blacklist; whitelist. With a whitelist of ["A"], a device
        // named "B" is dropped, and so is a device with no name, since contains(null) is false.
        // With an empty whitelist both pass unless blacklisted.
        if ((device == null) || (scanBytes == null) || (rssi < this.minRssi))
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission("android.permission.BLUETOOTH_CONNECT", 0);
            return;
        }
        String deviceName = device.getName();
        String deviceAddr = device.getAddress();
        if ((deviceAddr == null) || (deviceAddr.isEmpty())) {
            return;
        }
        boolean inWhiteList = (this.nameWhitelist.size() > 0) && (this.nameWhitelist.contains(deviceName));
        boolean inBlackList = (this.nameBlacklist.size() > 0) && (this.nameBlacklist.contains(deviceName));
        if (inBlackList)
            return;
        if ((inWhiteList) || (this.nameWhitelist.size() == 0))
            this.tagRegistry.onScanResult(deviceAddr, device, rssi, scanBytes);
    }

    /**
     * Null data is dropped. The bytes are decoded as UTF-8 on the Bluetooth callback thread, and
     * the listener calls are posted to the main looper, so listeners run on the main thread.
     */
    void onTagRead(String deviceAddr, byte[] curRawData) {
        if (curRawData == null) {
            return;
        }
        try {
            String curTagData = new String(curRawData, "UTF-8");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> dispatchRead(deviceAddr, curRawData, curTagData));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path as onTagRead, used for bytes confirmed written to the RX characteristic.
     */
    void onTagWrite(String deviceAddr, byte[] writtenData) {
        if (writtenData == null) {
            return;
        }
        try {
            String writtenText = new String(writtenData, "UTF-8");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> dispatchWrite(deviceAddr, writtenData, writtenText));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values are stored without checks. They feed the (scanWaitMs + scanIntervalMs) * 2 extension
     * used after connect failures and failed connection states.
     */
    public void setTimeoutRange(long scanWaitMs, long scanIntervalMs) {
        if (this.connectFlow == null) return;
        this.connectFlow.scanWaitMs = scanWaitMs;
        this.connectFlow.scanIntervalMs = scanIntervalMs;
    }

    /**
     * Forwards to the connect flow's setScanDuration; ignored before start.
     */
    public void setInterval(long interval) {
        if (this.connectFlow == null) return;
        this.connectFlow.setScanDuration(interval);
    }

    /**
     * scanning becomes true only when startLeScan succeeds, so a later call tries again after a
     * failure. A missing scan permission is requested, and the method returns without scanning.
     */
    public void startScan() {
        if (this.scanning
                || (this.bluetoothAdapter == null)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission("android.permission.BLUETOOTH_SCAN", 0);
            return;
        }
        String info;
        if (this.bluetoothAdapter.startLeScan(this.scanCallback)) {
            this.scanning = true;
            info = "启动BLE扫描成功！";
        } else {
            info = "启动BLE扫描失败！";
        }

        Log.d("TagKit", info);
    }

    /**
     * The else belongs to the inner permission check. Without the permission or the adapter,
     * scanning stays true.
     */
    public void stopScan() {
        if (!this.scanning) {
            return;
        }
        if ((this.bluetoothAdapter != null))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission("android.permission.BLUETOOTH_SCAN", 0);
                return;
            } else {
                this.bluetoothAdapter.stopLeScan(this.scanCallback);
                this.scanning = false;
            }
    }

    /**
     * Null until start gets past the adapter checks.
     */
    private ConnectFlowTask connectFlow;
    /**
     * Set by BleFacade.init before start is called.
     */
    public int connectTimeout = 3000;
}
