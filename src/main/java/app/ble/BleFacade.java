/*
 * Static entry point around one shared BleController: init creates and starts it on the first
 * call, and the other methods forward to it. resetTimerIfReady, getTimeout, getListeners, isReady,
 * setListener and setTimeoutRange check for a missing controller and fall back to a default or do
 * nothing. extendTimeout, setVerbose and setInterval call it directly, so they need init first.
 */
package app.ble;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public abstract class BleFacade {
    static volatile BleController controller;

    public static void extendTimeout(long ms) {
        controller.extendTimeout(ms);
    }

    public static void resetTimerIfReady() {
        if (controller != null) {
            controller.resetTimer();
        }
    }

    public static long getTimeout() {
        if (controller != null)
            return controller.getTimeout();
        return -1L;
    }

    /**
     * Before init it returns a fresh empty list.
     */
    static List<BleCallback> getListeners() {
        if (controller != null)
            return controller.getListeners();
        return new ArrayList<>();
    }

    /**
     * Only the first call creates a controller and runs start. Later calls return true without
     * calling start again, whatever the first result was.
     */
    public static boolean init(Activity activity, int rssiIntervalCount, int connectTimeout) {
        if (controller == null) {
            controller = new BleController();
            controller.connectTimeout = connectTimeout;
            return controller.start(activity, rssiIntervalCount);
        }
        return true;
    }

    public static boolean isReady() {
        if ((controller != null) && (controller.licenseCheck != null))
            return controller.licenseCheck.isReady();
        return false;
    }

    public static void setListener(BleCallback bleCallback, boolean isAdd) {
        if (controller != null)
            controller.updateListener(bleCallback, isAdd);
    }

    public static void setVerbose(boolean verbose) {
        controller.verbose = verbose;
    }

    public static void setInterval(long ms) {
        controller.setInterval(ms);
    }

    public static void setTimeoutRange(long scanWaitMs, long scanIntervalMs) {
        if (controller != null) {
            controller.setTimeoutRange(scanWaitMs, scanIntervalMs);
            return;
        }
    }
}
