/*
 * Drives the BLE library through BleFacade, using Robolectric's shadow adapter, GATT and
 * permissions as the radio, and checks what a Recorder listener hears. Scan results and GATT
 * callbacks are fed straight into the controller. Each test starts the library with start, which
 * also adds the shared Recorder. Tests that need the connect flow to stand still cancel its timer,
 * then call its steps or the callbacks by hand. idle runs main-thread work, and await polls a
 * condition with it for asynchronous steps. tearDown stops the timers and clears the static
 * controller, so each test begins again from init.
 */
package app.ble;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the library as BleFacade.init builds it, with Robolectric's Bluetooth shadows as the radio.
 * The trial marks the controller expired at once, so tag data is fed to what lies behind that check.
 */
@RunWith(RobolectricTestRunner.class)
public class BleFacadeTest {
    /**
     * Runtime permissions. setUp grants only CONNECT, so any scan waits until a test grants SCAN.
     */
    static final String SCAN = "android.permission.BLUETOOTH_SCAN";
    static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";
    /**
     * Addresses by which the tests look tags up in the registry and match them in recorded events.
     */
    static final String TAG_A = "AA:BB:CC:DD:EE:01";
    static final String TAG_B = "AA:BB:CC:DD:EE:02";
    /** Flags, then an Apple iBeacon: uuid e2c56db5-dffb-48d2-b060-d0f5a71096e0, major 258, minor 772. */
    static final byte[] IBEACON = bytes(0x02, 0x01, 0x06, 0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15,
            0xe2, 0xc5, 0x6d, 0xb5, 0xdf, 0xfb, 0x48, 0xd2, 0xb0, 0x60, 0xd0, 0xf5, 0xa7, 0x10, 0x96, 0xe0,
            0x01, 0x02, 0x03, 0x04, 0xc5);
    /** Flags, then an Eddystone URL frame for "example.com". */
    static final byte[] EDDYSTONE = bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0xaa, 0xfe, 0x11, 0x16, 0xaa, 0xfe,
            0x10, 0xeb, 0x01, 'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'c', 'o', 'm');

    Activity activity;
    /**
     * Added as a listener by start. Its events list holds one line per callback, in the formats
     * Recorder builds.
     */
    Recorder heard = new Recorder();

    @Before
    public void setUp() {
        // A started Activity, which init takes as host for toasts and permission requests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONNECT);
    }

    @After
    public void tearDown() {
        // BleFacade.controller is static and outlives the test, so its timers are stopped here and
        // the field is cleared. flow() reads that field, so it must run before the field is set to
        // null.
        BleController c = BleFacade.controller;
        if (c != null) {
            c.timer.cancel();
            c.tagRegistry.timer.cancel();
            flow().timer.cancel();
            BleFacade.controller = null;
        }
    }

    @Test
    public void startTurnsBluetoothOnOpensTheGattServerAndScans() {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getApplicationContext()
                .getSystemService("bluetooth")).getAdapter();
        // The adapter starts switched off, so the test can see init turn it on.
        shadowOf(adapter).setEnabled(false);

        assertTrue(BleFacade.init(activity, 0, 60000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Trail Version"));
        BleController c = BleFacade.controller;
        await(adapter::isEnabled);
        await(() -> c.gattServer != null && c.gattServer.getService(BleUuids.serviceUuid()) != null);
        // No scan yet, because SCAN has not been granted.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // An interval of -1 starts scanning. That first asks the host for SCAN, and the scan
        // callback is registered only after the grant.
        BleFacade.setInterval(-1);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(SCAN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN);
        await(() -> shadowOf(adapter).getLeScanCallbacks().contains(c.scanCallback));
    }

    @Test
    public void onlyAddedListenersHearEvents() {
        BleController c = start(60000);
        Recorder removed = new Recorder();
        // The same Recorder is added and then removed, so it must hear nothing, while heard, added
        // by start, hears the found event.
        BleFacade.setListener(removed, true);
        BleFacade.setListener(removed, false);

        c.processScanResult(device(TAG_A, "tag"), -60, IBEACON);
        idle();
        assertTrue(heard.events.contains("found " + TAG_A));
        assertTrue(removed.events.isEmpty());
    }

    @Test
    public void discoveryParsesAdvertsAndFiltersResults() {
        BleController c = start(60000);
        c.processScanResult(device(TAG_A, "tag"), -60, IBEACON);
        idle();
        // The first RSSI report goes from -255, the value a new tag holds, to the -60 of the scan.
        assertTrue(heard.events.contains("rssi " + TAG_A + " -255>-60"));
        DeviceEvent found = heard.found.get(0);
        assertTrue(found.isFound);
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", found.device.uuid);
        assertEquals(258, found.device.major);
        assertEquals(772, found.device.minor);

        c.processScanResult(device(TAG_B, "tag"), -60, EDDYSTONE);
        assertEquals("example.com", c.tagRegistry.getDevice(TAG_B).url);
        // Changing the byte at index 13 from 0x01 to 0x00 makes the test expect the scheme http
        // instead.
        byte[] httpUrl = EDDYSTONE.clone();
        httpUrl[13] = 0x00;
        c.processScanResult(device(TAG_B, "tag"), -60, httpUrl);
        assertEquals("http", c.tagRegistry.getDevice(TAG_B).urlScheme);

        // Of the five addresses below, only EE:07 is kept. EE:03 differs from accepted calls only
        // by its -100 RSSI, EE:04 has no advert, and EE:05's name is blacklisted. EE:06's name is
        // not on the whitelist once the whitelist is non-empty. Together with TAG_A and TAG_B,
        // that makes 3 devices.
        c.processScanResult(device("AA:BB:CC:DD:EE:03", "tag"), -100, IBEACON);
        c.processScanResult(device("AA:BB:CC:DD:EE:04", "tag"), -60, null);
        c.nameBlacklist.add("bad");
        c.processScanResult(device("AA:BB:CC:DD:EE:05", "bad"), -60, IBEACON);
        c.nameWhitelist.add("good");
        c.processScanResult(device("AA:BB:CC:DD:EE:06", "other"), -60, IBEACON);
        c.processScanResult(device("AA:BB:CC:DD:EE:07", "good"), -60, IBEACON);
        assertEquals(3, c.tagRegistry.registry.getAllDevices().size());
        assertTrue(c.tagRegistry.getDevice("AA:BB:CC:DD:EE:07") != null);
    }

    @Test
    public void flowConnectsFoundTags() {
        BleController c = start(60000);
        BleDevice good = connecting(c, TAG_A);
        BleDevice failing = connecting(c, TAG_B);
        // Both tags have reached Connecting. Cancelling the timer stops the flow from taking
        // further steps while the callbacks are called by hand.
        flow().timer.cancel();

        connect(c, good.gatt);
        // A status other than GATT_SUCCESS, which the assertions below expect to leave the tag
        // Disconnected.
        c.gattCallback.onServicesDiscovered(failing.gatt, 129);
        idle();
        assertEquals(ConnectionState.Connected, good.getState());
        assertEquals(ConnectionState.Disconnected, failing.getState());
        assertTrue(heard.events.contains("state " + TAG_A + " Disconnected>Connecting"));
        assertTrue(heard.events.contains("state " + TAG_A + " Connecting>Connected"));
        assertTrue(heard.events.contains("state " + TAG_B + " Connecting>Disconnected"));
        // Only the tag that connected is listed to disconnect.
        assertEquals(List.of(good), c.tagRegistry.getDevicesToDisconnect());
    }

    @Test
    public void tagDataReachesListeners() {
        BleController c = start(60000);
        // The é takes two bytes in UTF-8, so both the recorded bytes and the text must show it
        // unchanged.
        c.onTagRead(TAG_A, "tx é".getBytes(UTF_8));
        c.onTagWrite(TAG_A, "rx".getBytes(UTF_8));
        idle();
        assertTrue(heard.events.contains("notified " + TAG_A + " tx é|tx é"));
        assertTrue(heard.events.contains("written " + TAG_A + " rx|rx"));
    }

    @Test
    public void rssiOfConnectedTagReachesListeners() {
        BleController c = start(60000);
        BleDevice tag = connecting(c, TAG_A);
        flow().timer.cancel();
        connect(c, tag.gatt);

        // connecting found the tag at -50, so the change reads -50>-42.
        tag.updateRssi(-42);
        idle();
        assertTrue(heard.events.contains("rssi " + TAG_A + " -50>-42"));

        // The flow is put straight at ReadConnectedTagRssi, with the tag's stateChangedAt and the
        // flow's rssiIntervalCount preset. run is called directly because the timer is cancelled.
        // With CONNECT denied, the run asks the host for it; after the grant, the next run moves
        // on to ScanInterval.
        tag.stateChangedAt = 0;
        flow().rssiIntervalCount = 1;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CONNECT);
        flow().setStep(ConnectFlowTask.FlowStep.ReadConnectedTagRssi, true);
        flow().run();
        assertEquals(CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONNECT);
        flow().run();
        assertEquals(ConnectFlowTask.FlowStep.ScanInterval, flow().step);
    }

    @Test
    public void lostTagIsReportedAndNotConnectedAgain() {
        // A shorter connectTimeout than the other tests use. A tag seen only once must then be
        // reported lost within await's 10 s.
        BleController c = start(1000);
        BleFacade.setTimeoutRange(3000, 60000);
        await(() -> flow().step == ConnectFlowTask.FlowStep.ScanInterval);
        BluetoothDevice device = device(TAG_A, "tag");
        c.processScanResult(device, -50, IBEACON);

        await(() -> heard.events.contains("lost " + TAG_A));
        // setInterval(0) stops scanning. Once the flow is back at ScanInterval, no GATT has been
        // opened for the lost tag and it is still Disconnected.
        BleFacade.setInterval(0);
        await(() -> flow().step == ConnectFlowTask.FlowStep.ScanInterval);
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        assertEquals(ConnectionState.Disconnected, c.tagRegistry.getDevice(TAG_A).getState());
    }

    @Test
    public void scanControlStopsAndLengthensTheScan() {
        BleController c = start(60000);
        // SCAN is granted before setInterval(-1), so scanning starts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN);
        BleFacade.setInterval(-1);
        await(c::isScanning);
        // Cancelling the timer means only the calls below change the scan state.
        flow().timer.cancel();

        // setInterval(0) stops the scan at once and unregisters its callback.
        BleFacade.setInterval(0);
        assertFalse(c.isScanning());
        assertTrue(shadowOf(c.bluetoothAdapter).getLeScanCallbacks().isEmpty());

        // getTimeout gives the first bound, 1234, even though it exceeds the second.
        BleFacade.setTimeoutRange(1234, 50);
        assertEquals(1234, BleFacade.getTimeout());
        BleFacade.setInterval(1000);
        // A 1000 ms interval extended by 500 leaves 1500 ms of scan.
        BleFacade.extendTimeout(500);
        assertEquals(1500, flow().scanRemainingMs);
    }

    @Test
    public void expiredTrialDropsScanResultsAndTagData() {
        BleController c = start(60000);
        // Waits until the controller is marked expired. After that, scan results and GATT data
        // must produce no event and no registry entry, and isReady must be false.
        await(() -> c.expired);
        BluetoothDevice device = device(TAG_A, "tag");
        // Data goes in through the real callbacks, not through processScanResult, onTagRead or
        // onTagWrite, which the other tests call directly.
        c.scanCallback.onLeScan(device, -50, IBEACON);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleUuids.txCharUuid(), 16, 1);
        tx.setValue("tx");
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BleUuids.rxCharUuid(), 4, 16);
        rx.setValue("rx");
        c.gattCallback.onCharacteristicChanged(gatt, tx);
        c.gattCallback.onCharacteristicRead(gatt, tx, BluetoothGatt.GATT_SUCCESS);
        c.gattCallback.onCharacteristicWrite(gatt, rx, BluetoothGatt.GATT_SUCCESS);
        idle();

        assertTrue(heard.events.isEmpty());
        assertNull(c.tagRegistry.getDevice(TAG_A));
        assertFalse(BleFacade.isReady());
    }

    BleController start(int connectTimeout) {
        // Starts the library, adds heard as a listener and returns the controller that init built.
        assertTrue(BleFacade.init(activity, 0, connectTimeout));
        BleFacade.setListener(heard, true);
        return BleFacade.controller;
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BleFacade.controller.bluetoothAdapter.getRemoteDevice(address);
        // The shadow name is what the name whitelist and blacklist are matched against.
        shadowOf(device).setName(name);
        return device;
    }

    /** A tag found by a scan, once the flow's Connect step has started connecting it and ended. */
    BleDevice connecting(BleController c, String address) {
        // Reports the tag, then waits until it is Connecting and the flow has left its Connect
        // step, so the caller can use tag.gatt.
        BleFacade.setTimeoutRange(3000, 50);
        c.processScanResult(device(address, "tag"), -50, IBEACON);
        BleDevice tag = c.tagRegistry.getDevice(address);
        await(() -> tag.getState() == ConnectionState.Connecting && flow().step != ConnectFlowTask.FlowStep.Connect);
        return tag;
    }

    /** The tag answers the connection with the UART service and its TX notification descriptor. */
    void connect(BleController c, BluetoothGatt gatt) {
        // Builds the service the library looks for, with the TX characteristic and its CCC
        // descriptor. It then makes the service discoverable on the shadow GATT and reports the
        // connection as successful.
        BluetoothGattService service = new BluetoothGattService(BleUuids.serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleUuids.txCharUuid(), 16, 1);
        tx.addDescriptor(new BluetoothGattDescriptor(BleUuids.cccDescriptorUuid(), 17));
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        c.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The controller's flow, which it keeps private. */
    static ConnectFlowTask flow() {
        try {
            // Reads the private connectFlow field of the current controller. A missing field fails
            // the test with an AssertionError.
            Field connectFlow = BleController.class.getDeclaredField("connectFlow");
            connectFlow.setAccessible(true);
            return (ConnectFlowTask) connectFlow.get(BleFacade.controller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the library posts to the main thread until the condition holds, for up to 10 s. */
    static void await(BooleanSupplier condition) {
        // Idles first and then checks, so work posted before the call is done before the condition
        // is read. It retries every 20 ms and fails with "timed out" after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 0xff becomes -1 and the literals can be
            // written unsigned.
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Records each callback as one string, with data shown as its UTF-8 text, then |, then the
     * text the library passed. Found events are also kept whole so their fields can be checked.
     */
    static class Recorder implements BleCallback {
        final List<String> events = new ArrayList<>();
        final List<DeviceEvent> found = new ArrayList<>();

        public void onDataNotified(String addr, byte[] data, String text) {
            events.add("notified " + addr + " " + new String(data, UTF_8) + "|" + text);
        }

        public void onDataWritten(String addr, byte[] data, String text) {
            events.add("written " + addr + " " + new String(data, UTF_8) + "|" + text);
        }

        public void onDeviceEvent(DeviceEvent event) {
            events.add((event.isFound ? "found " : "lost ") + event.address);
            if (event.isFound) {
                found.add(event);
            }
        }

        public void onRssiChanged(String addr, int oldVal, int newVal) {
            events.add("rssi " + addr + " " + oldVal + ">" + newVal);
        }

        public void onStateChanged(String addr, ConnectionState oldState, ConnectionState newState) {
            events.add("state " + addr + " " + oldState + ">" + newState);
        }
    }
}
