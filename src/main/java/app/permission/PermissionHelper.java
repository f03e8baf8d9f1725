package app.permission;

import android.app.Activity;

/**
 * Asks the host Activity, the one given to BleFacade.init, for a runtime permission.
 */
public abstract class PermissionHelper {
    /**
     * Set by BleController.start; until then a request does nothing.
     */
    public static volatile Activity activity;

    public static void requestPermission(String permission, int requestCode) {
        // Reading the field once means a concurrent change cannot fall between the null check and
        // the call.
        Activity host = activity;
        if (host != null) {
            host.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
