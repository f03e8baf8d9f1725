/*
 * The task runs on a java.util.Timer thread every 50 ms and handles the current step once per
 * tick. tickCount counts ticks within the current step, is reset by setStep and gives each step
 * its elapsed nowMs. stepCount counts ticks across steps and is not reset in this class. A step
 * that moves on returns early, skipping the shared increments at the end of run, and increments
 * stepCount itself. The Connect and ReadConnectedTagRssi steps block the timer thread with 200 ms
 * sleeps per device.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.permission.PermissionHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tick-driven state machine that cycles through enabling Bluetooth, scanning,
 * connecting tags, flushing pending data and reading RSSI.
 */
class ConnectFlowTask extends TimerTask {
    BleController manager;
    /**
     * The timer period; every millisecond value in run is a tick count times this.
     */
    final long tickMs = 50L;
    /**
     * In non-verbose mode, the longest a single visit to Scan lasts before the task moves to
     * Connect.
     */
    long scanWaitMs = 3000L;
    /**
     * How long ScanInterval waits before the next Bluetooth check.
     */
    long scanIntervalMs = 3000L;
    Timer timer;
    long tickCount = 0L;
    long stepCount = 0L;
    boolean paused = false;
    /**
     * The scan budget left in ms; 0 skips scanning, and positive values shrink by 50 on each Scan
     * tick.
     */
    long scanRemainingMs = 0L;
    FlowStep step;
    /**
     * RSSI polling runs only when this is positive, so the default of -1 skips it.
     */
    int rssiIntervalCount = -1;

    enum FlowStep {
        CheckBluetoothStatus,
        TurnOnBluetooth,
        AddServiceToMobileGatt,
        Scan,
        Connect,
        SendData,
        ReadConnectedTagRssi,
        ScanInterval
    }

    ConnectFlowTask() {
    }

    /**
     * Restarts Scan from tick 0 even when Scan is already the current step.
     */
    public void startScan() {
        this.setStep(FlowStep.Scan, true);
    }

    /**
     * A TimerTask can be scheduled only once, so the null check stops a second start from
     * scheduling it again; a second call still resets the step to TurnOnBluetooth.
     */
    public void start(BleController manager) {
        this.manager = manager;
        this.step = FlowStep.TurnOnBluetooth;
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(this, 0L, this.tickMs);
        }
    }

    // Switching to a new step restarts its tick counter; clear forces a restart anyway.
    void setStep(FlowStep step, boolean clear) {
        if (this.step != step) {
            this.step = step;
            this.tickCount = 0L;
        }

        if (clear) {
            this.tickCount = 0L;
        }
    }

    /**
     * Zero stops an active Scan and jumps to Connect, or cuts ScanInterval short; other values
     * only set the budget.
     */
    public void setScanDuration(long ms) {
        this.scanRemainingMs = ms;
        if (this.scanRemainingMs == 0L) {
            if (this.step == FlowStep.Scan) {
                this.manager.stopScan();
                Log.d("TagKit", "======设置不需要扫描，立即跳转状态到“连接TAG状态”======");
                this.setStep(FlowStep.Connect, false);
            } else if (this.step == FlowStep.ScanInterval) {
                Log.d("TagKit", "======设置不需要扫描，立即跳转状态到“检查蓝牙开关状态”======");
                this.setStep(FlowStep.CheckBluetoothStatus, false);
            }
        }

    }

    public void run() {
        if (!this.paused) {
            long nowMs = this.tickCount * this.tickMs;
            long smCycleNowMs = this.stepCount * this.tickMs;
            if (this.step == FlowStep.CheckBluetoothStatus) {
                // True on the step's first tick (nowMs 0) and then every 400 ticks; the return
                // skips the counter increments.
                if (nowMs % 20000L == 0L) {
                    if (this.manager.bluetoothAdapter != null) {
                        if (this.manager.bluetoothAdapter.isEnabled()) {
                            this.setStep(FlowStep.Scan, false);
                            ++this.stepCount;
                        } else {
                            this.setStep(FlowStep.TurnOnBluetooth, false);
                            ++this.stepCount;
                        }
                    } else {
                        Log.d("TagKit", "【异常】_bt._adapter是NULL");
                    }
                    return;
                }
            } else if (this.step == FlowStep.TurnOnBluetooth) {
                // enable() is called only on the step's first tick, and the enabled check below
                // repeats every 10 ticks, or 500 ms.
                if (nowMs == 0L && this.manager.bluetoothAdapter != null) {
                    this.manager.bluetoothAdapter.enable();
                    Log.d("TagKit", "蓝牙没开，现在打开它。。。\n");
                }

                if (nowMs % 500L == 0L) {
                    if (this.manager.bluetoothAdapter != null && this.manager.bluetoothAdapter.isEnabled()) {
                        Log.d("TagKit", "蓝牙已打开，即将添加服务到手机Gatt");
                        this.setStep(FlowStep.AddServiceToMobileGatt, false);
                        ++this.stepCount;
                        return;
                    }
                }
            } else if (this.step == FlowStep.AddServiceToMobileGatt) {
                // Runs once on entry and moves to Scan whether or not the server was set up.
                if (nowMs == 0L) {
                    boolean ret = this.manager.ensureGattServer();
                    Log.d("TagKit", ret ? "手机添加服务到gatt。。。成功。。。" : "手机添加服务到gatt。。。失败 ！！！");
                    this.setStep(FlowStep.Scan, false);
                    ++this.stepCount;
                    return;
                }
            } else {
                if (this.step == FlowStep.Scan) {
                    // When the budget is spent but tags still wait to connect, it asks BleFacade
                    // to extend the timeout by its current value.
                    if (this.scanRemainingMs == 0L && this.manager.tagRegistry.getDevicesToConnect().size() > 0) {
                        Log.w("TagKit", "上层要求的扫描时间已经用完了，还有Tag没有连接上，因此Lib主动添加一个扫描窗口的时间长度来扫描");
                        BleFacade.extendTimeout(BleFacade.getTimeout());
                    }

                    // -1 means scan without a time limit
                    if (this.scanRemainingMs <= 0L && this.scanRemainingMs != -1L) {
                        if (this.manager.isScanning()) {
                            this.manager.stopScan();
                            Log.d("TagKit", "停止扫描 - 上层应用没要求扫描，或者要求的扫描时间已经完成了");
                        }

                        this.setStep(FlowStep.Connect, false);
                        ++this.stepCount;
                        return;
                    } else {
                        if (!this.manager.isScanning()) {
                            this.manager.startScan();
                            Log.d("TagKit", "启动扫描=====>");
                        }

                        if (this.scanRemainingMs > 0L) {
                            this.scanRemainingMs -= this.tickMs;
                            if (this.scanRemainingMs < 0L) {
                                this.scanRemainingMs = 0L;
                            }
                        }

                        // Example: with a 10000 ms budget, at tick 60 nowMs reaches 3000 after 61
                        // decrements, which leaves 6950 ms for later Scan visits.
                        if (!this.manager.verbose && nowMs >= this.scanWaitMs) {
                            if (this.manager.isScanning()) {
                                this.manager.stopScan();
                                Log.d("TagKit", "<======停止扫描");
                            }

                            this.setStep(FlowStep.Connect, false);
                            ++this.stepCount;
                            return;
                        }
                    }
                } else if (this.step == FlowStep.Connect) {
                    // run does nothing while paused is set, and it stays set during the 200 ms
                    // sleeps between connect calls.
                    this.paused = true;
                    for (BleDevice device : this.manager.tagRegistry.getDevicesToConnect()) {
                        this.manager.connectTag(device.address);
                        Log.d("TagKit", "连接Tag：" + device.address);

                        try {
                            Log.d("TagKit", "连接Tag时休眠200ms，再连接下一个");
                            Thread.sleep(200L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }

                    this.paused = false;
                    this.setStep(FlowStep.SendData, false);
                    ++this.stepCount;
                    return;
                } else if (this.step == FlowStep.SendData) {
                    for (int index = 0; index < PendingQueue.getInstance().size(); ++index) {
                        PendingQueue.getInstance().getItem(index);
                    }

                    this.setStep(FlowStep.ReadConnectedTagRssi, false);
                    ++this.stepCount;
                    return;
                } else if (this.step == FlowStep.ReadConnectedTagRssi) {
                    if (this.rssiIntervalCount > 0) {
                        this.paused = true;
                        // Reads happen only when stepCount × 50 ms is a multiple of
                        // rssiIntervalCount, and only for devices connected longer than 3 s.
                        if (smCycleNowMs % this.rssiIntervalCount == 0L) {
                            for (BleDevice device : this.manager.tagRegistry.getStaleConnectedDevices()) {
                                if (device != null && device.gatt != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this.manager.activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                                        PermissionHelper.requestPermission("android.permission.BLUETOOTH_CONNECT", 0);
                                        this.paused = false;
                                        // The step is left unchanged, so the read is retried on
                                        // the next tick.
                                        return;
                                    }

                                    device.gatt.readRemoteRssi();

                                    try {
                                        Thread.sleep(200L);
                                    } catch (InterruptedException ie) {
                                        throw new RuntimeException(ie);
                                    }
                                }
                            }
                        }

                        this.paused = false;
                    }

                    this.setStep(FlowStep.ScanInterval, false);
                    ++this.stepCount;
                    return;
                } else if (this.step == FlowStep.ScanInterval) {
                    // This is measured from entering ScanInterval, because setStep reset
                    // tickCount.
                    if (nowMs >= this.scanIntervalMs) {
                        this.setStep(FlowStep.CheckBluetoothStatus, false);
                        ++this.stepCount;
                        return;
                    }
                }
            }

            // Only ticks that stay in the same step reach here.
            ++this.tickCount;
            ++this.stepCount;
        }
    }
}
