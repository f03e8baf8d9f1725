/*
 * Holds what is known about one remote BLE device: its parsed advertising data, iBeacon and
 * Eddystone fields, raw and smoothed RSSI, connection state and GATT handle. Scan results arrive
 * through setAdvData, updateAdvTime and updateRssi. setAdvData splits the payload into AD
 * structures, then tries the iBeacon and Eddystone layouts and writes whatever fields match. State
 * and RSSI changes are posted to the main looper and delivered to every BleFacade listener. Fields
 * are written from scan, timer and main threads, and only advertising, state and previousState are
 * volatile.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.permission.PermissionHelper;

import java.util.ArrayList;

import app.bytes.ByteStrings;

public class BleDevice implements Comparable {
    public String urlScheme;

    public int companyId;

    public int major;

    public int minor;

    public String namespaceId;

    public String instanceId;

    private int txPower;

    public String url;

    public String uuid;

    /**
     * The last advertising payload; the parse methods index into it directly, so setAdvData must
     * store it first.
     */
    private byte[] rawData;

    /**
     * Holds one byte list per AD structure, each including its own length byte; it is also the
     * lock held while the list is rebuilt.
     */
    private final ArrayList adStructures;

    public String address;

    public String name;

    public int priority;

    /**
     * previousRssi and rssi hold the last two stored values, and lastRssi holds the last raw
     * sample.
     */
    public int previousRssi;

    public int rssi;

    public int lastRssi;

    /**
     * Set by each scan result and cleared by the lost-device timer, which run on different
     * threads.
     */
    public volatile boolean advertising;

    public long stateChangedAt;

    /**
     * Epoch milliseconds of the last RSSI update; disconnect resets it to 0.
     */
    public long lastSeenAt;

    public boolean parsed;

    BluetoothDevice device;

    BluetoothGatt gatt;

    private volatile ConnectionState state;

    private volatile ConnectionState previousState;

    private long lastAdvAt;

    private long advIntervalMs;

    public byte defaultTxPower;

    public boolean isIBeacon;

    public boolean isEddystone;

    public int urlTxPower;

    public float distance;

    /**
     * Skips closing while a connection attempt is in progress. On Android 12 and later without
     * BLUETOOTH_CONNECT, it only requests the permission and keeps the handle.
     */
    private void closeGatt() {
        if (this.gatt != null && this.getState() != ConnectionState.Connecting) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(BleFacade.controller.activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission("android.permission.BLUETOOTH_CONNECT", 0);
                return;
            }

            if (this.gatt != null) {
                this.gatt.close();
                this.gatt = null;
            }
        }

    }

    private void notifyStateChanged() {
        for (BleCallback cb : BleFacade.getListeners()) {
            cb.onStateChanged(this.address, this.previousState, this.state);
        }

    }

    private void notifyRssiChanged() {
        for (BleCallback cb : BleFacade.getListeners()) {
            cb.onRssiChanged(this.address, this.previousRssi, this.rssi);
        }

    }

    /**
     * Sorts by ascending RSSI: -60 against -80 gives 20, so the stronger device sorts after the
     * weaker one. A non-BleDevice argument fails the cast.
     */
    public int compareTo(Object other) {
        BleDevice device = (BleDevice) other;
        return this.compareRssi(device);
    }

    /**
     * Sets Disconnected at once but closes GATT 100 ms later on the main looper. closeGatt reads
     * the state when it runs, so a switch to Connecting within those 100 ms keeps the handle.
     */
    public void disconnect() {
        this.lastSeenAt = 0L;
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            closeGatt();
        }, 100);
        this.setState(ConnectionState.Disconnected);
    }

    public int compareRssi(BleDevice other) {
        return this.getRssi() - other.getRssi();
    }

    public ConnectionState getState() {
        return this.state;
    }

    /**
     * Before any scan result, this counts from construction.
     */
    public long getTimeSinceAdv() {
        return System.currentTimeMillis() - this.lastAdvAt;
    }

    public int getRssi() {
        return this.rssi;
    }

    /**
     * stateChangedAt starts at 0, so until the first real change this returns the whole epoch
     * time.
     */
    public long getTimeSinceStateChange() {
        return System.currentTimeMillis() - this.stateChangedAt;
    }

    public BleDevice(String address) {
        this.urlScheme = null;
        this.companyId = 0;
        this.major = 0;
        this.minor = 0;
        this.namespaceId = null;
        this.instanceId = null;
        this.url = null;
        this.uuid = null;
        this.rawData = null;
        this.adStructures = new ArrayList();
        this.address = null;
        this.name = null;
        this.priority = 0;
        // -255 marks that there is no RSSI, URL TX power or distance yet.
        this.previousRssi = -255;
        this.rssi = -255;
        this.lastRssi = -255;
        this.advertising = false;
        this.stateChangedAt = 0L;
        this.lastSeenAt = 0L;
        this.parsed = false;
        this.device = null;
        this.gatt = null;
        this.state = ConnectionState.Disconnected;
        this.previousState = ConnectionState.Disconnected;
        this.lastAdvAt = System.currentTimeMillis();
        this.advIntervalMs = 0L;
        this.defaultTxPower = 60;
        this.isIBeacon = false;
        this.isEddystone = false;
        this.urlTxPower = -255;
        this.distance = -255.0F;
        // The address is assigned last, replacing the null set above.
        this.address = address;
    }

    /**
     * Fields set by an earlier match (uuid, url, ids, name) are not cleared here, so they keep
     * their old values when a new payload does not match.
     */
    void setAdvData(byte[] data) {
        this.rawData = data;
        this.parseAdStructures();
        this.isIBeacon = this.parseIBeacon();
        this.isEddystone = this.parseEddystone();
    }

    // Splits the advertising payload into length-prefixed AD structures until a zero length byte.
    void parseAdStructures() {
        synchronized (this.adStructures) {
            this.adStructures.clear();
            int i = 0;

            // Example: for the payload 02 01 06 03 ..., the first entry is [02 01 06], and i moves
            // to 3, the next length byte.
            while (i < this.rawData.length) {
                int len = this.rawData[i] & 255;
                // A zero length ends the data, and a structure that would run past the array end
                // stops parsing without being added.
                if (len == 0 || i + len + 1 > this.rawData.length) {
                    break;
                }

                ArrayList<Byte> sd = new ArrayList();

                for (int n = 0; n < len + 1; ++i) {
                    sd.add(this.rawData[i]);
                    ++n;
                }

                this.adStructures.add(sd);
            }

        }
    }

    /**
     * Accepts only one layout: bytes 0–6 and 8–10 must equal the constants, byte 7 is not checked,
     * and byte 11 selects the frame. Java bytes are signed, so -86 and -2 match 0xAA and 0xFE.
     * Once the header matches, it returns true for any frame type but fills fields only for types
     * 16 and 0.
     */
    boolean parseEddystone() {
        if (this.rawData.length < 12) {
            return false;
        }

        if (this.rawData[0] == 2 && this.rawData[1] == 1 && this.rawData[2] == 6 && this.rawData[3] == 3 && this.rawData[4] == 3 && this.rawData[5] == -86 && this.rawData[6] == -2) {
            if (this.rawData[8] != 22 || this.rawData[9] != -86 || this.rawData[10] != -2) {
                return false;
            } else {
                // frame type 0x10 is a URL frame, 0x00 a UID frame
                if (this.rawData[11] == 16) {
                    if (this.rawData.length < 14) {
                        return false;
                    }

                    // The URL text starts at byte 14, byte 12 is read as a signed TX power, and
                    // byte 13 chooses the scheme.
                    this.url = ByteStrings.bytesToAscii(this.rawData, 14).trim();
                    this.urlTxPower = this.rawData[12];
                    int urlPrefix = this.rawData[13];
                    // Values outside 0–3 leave urlScheme unchanged from an earlier payload.
                    switch (urlPrefix) {
                        case 1:
                        case 3:
                            this.urlScheme = "https";
                            break;
                        case 0:
                        case 2:
                            this.urlScheme = "http";
                    }
                } else if (this.rawData[11] == 0) {
                    // 29 equals 23 + 6, the end of the last range read below.
                    if (this.rawData.length < 29) {
                        return false;
                    }

                    this.namespaceId = "";
                    this.instanceId = "";
                    this.namespaceId = ByteStrings.bytesToHex(this.rawData, 13, 10);
                    this.instanceId = ByteStrings.bytesToHex(this.rawData, 23, 6);
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Needs 30 bytes because the latest match, offset 5, puts the prefix at 7–8, the UUID at 9–24,
     * major at 25–26, minor at 27–28 and TX power at 29.
     */
    boolean parseIBeacon() {
        if (this.rawData.length < 30) {
            return false;
        } else {
            boolean found = false;
            int offset = 0;

            // look for the iBeacon prefix 0x02 0x15
            for (int i = 2; i <= 5; ++i) {
                // Tries i from 2 to 5, so the prefix may start at index 4 through 7; the first
                // match wins.
                if ((this.rawData[i + 2] & 255) == 2 && (this.rawData[i + 3] & 255) == 21) {
                    found = true;
                    offset = i;
                    break;
                }
            }

            if (!found) {
                return false;
            } else {
                // The company id is read little-endian from fixed bytes 5 and 6 whatever the
                // offset, so 0x34, 0x12 gives 0x1234; major and minor are big-endian.
                this.companyId = (this.rawData[5] & 255) + 256 * (this.rawData[6] & 255);
                this.major = (this.rawData[offset + 20] & 255) * 256 + (this.rawData[offset + 21] & 255);
                this.minor = (this.rawData[offset + 22] & 255) * 256 + (this.rawData[offset + 23] & 255);
                this.txPower = this.rawData[offset + 24];
                byte[] temp16 = new byte[16];
                System.arraycopy(this.rawData, offset + 4, temp16, 0, 16);
                String uuidStr = ByteStrings.bytesToHexAll(temp16);
                // Splits the 32 hex characters into groups of 8, 4, 4, 4 and 12.
                this.uuid = uuidStr.substring(0, 8) + "-" + uuidStr.substring(8, 12) + "-" + uuidStr.substring(12, 16) + "-" + uuidStr.substring(16, 20) + "-" + uuidStr.substring(20, 32);
                if (this.device != null) {
                    this.address = this.device.getAddress();
                    // Returning here gives false even though the beacon fields above are already
                    // filled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(BleFacade.controller.activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.requestPermission("android.permission.BLUETOOTH_CONNECT", 0);
                        return false;
                    }

                    this.name = this.device.getName();
                }

                return true;
            }
        }
    }

    /**
     * An unchanged state returns at once with no timestamp or notification; otherwise the replaced
     * state is returned. The posted lambda reads the fields when it runs, so two quick changes can
     * both report the latest pair.
     */
    public ConnectionState setState(ConnectionState value) {
        if (value == this.state) {
            return this.state;
        }

        this.previousState = this.state;
        this.state = value;
        this.stateChangedAt = System.currentTimeMillis();
        (new Handler(Looper.getMainLooper())).post(() -> this.notifyStateChanged());

        return this.previousState;
    }

    /**
     * Example: a lastAdvAt of 1000 and a now of 1250 give an advIntervalMs of 250.
     */
    public void updateAdvTime(long now) {
        this.advIntervalMs = now - this.lastAdvAt;
        this.lastAdvAt = now;
    }

    /**
     * rssi takes the smoothed value only when BleFacade is ready, otherwise the raw one. A repeat
     * of the same value posts no notification.
     */
    public void updateRssi(int rssi) {
        this.lastRssi = rssi;
        this.lastSeenAt = System.currentTimeMillis();
        if (BleFacade.isReady()) {
            rssi = BleFacade.controller.licenseCheck.smoothRssi(this.address, rssi);
        }

        this.previousRssi = this.rssi;
        this.rssi = rssi;
        if (this.rssi != this.previousRssi) {
            (new Handler(Looper.getMainLooper())).post(() -> notifyRssiChanged());
        }

    }
}
