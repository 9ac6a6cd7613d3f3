/*
 * Wraps the runtime permission flow for one activity. request stores the callback, then either
 * answers at once or asks the system for all the permissions together. The activity must pass its
 * onRequestPermissionsResult here, where the grant results are sorted into one of four callback
 * methods.
 */
package com.app.phlebio.helper;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for a fixed set of runtime permissions under one request code. The activity forwards its
 * onRequestPermissionsResult here; the answer goes to the callback given to the latest request.
 */
public class PermissionHelper {

    private final Activity activity;
    private final String[] permissions;
    private final int requestCode;
    /**
     * Replaced on every request call, so a pending system answer goes to the newest callback.
     */
    private PermissionCallback callback;

    public PermissionHelper(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * Answers onPermissionGranted at once when every permission is already held; otherwise asks
     * the system, which answers through onRequestPermissionsResult.
     */
    public void request(PermissionCallback callback) {
        this.callback = callback;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // As soon as one permission is missing, the whole set is requested again,
                // including those already granted.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        // No system dialog is shown in this case, so this request never reaches
        // onRequestPermissionsResult.
        callback.onPermissionGranted(requestCode);
    }

    /**
     * Results of other request codes are ignored. All granted: onPermissionGranted; some:
     * onIndividualPermissionGranted with those; none, with a denial the system will not ask again
     * for ("don't ask again"): onPermissionDeniedBySystem; else onPermissionDenied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive before any request, or that carry another code, are dropped.
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        ArrayList<String> granted = new ArrayList<>();
        boolean deniedBySystem = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                deniedBySystem = true;
            }
        }
        // An empty grantResults fails this test. With nothing granted or flagged, it ends in
        // onPermissionDenied.
        if (grantResults.length > 0 && granted.size() == grantResults.length) {
            callback.onPermissionGranted(requestCode);
        } else if (!granted.isEmpty()) {
            // For example, asking for camera and storage with only camera granted passes just the
            // camera permission. The denied one is not reported, even if the system has blocked
            // it.
            callback.onIndividualPermissionGranted(granted.toArray(new String[0]), requestCode);
        } else if (deniedBySystem) {
            callback.onPermissionDeniedBySystem(requestCode);
        } else {
            callback.onPermissionDenied(requestCode);
        }
    }

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);

        void onIndividualPermissionGranted(String[] grantedPermission, int requestCode);

        void onPermissionDenied(int requestCode);

        void onPermissionDeniedBySystem(int requestCode);
    }
}
