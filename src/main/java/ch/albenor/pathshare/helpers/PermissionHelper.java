/*
 * Requests one runtime permission, and only if it is not yet granted. When Android says a
 * rationale should be shown, an OK/Cancel dialog with the given message comes first, and the
 * request is made only on OK.
 */
package ch.albenor.pathshare.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Helper class for requesting runtime permissions.
 */
public class PermissionHelper {

    public static void requestPermission(Activity activity, int requestCode, String permission, int permissionRationale) {

        // An already granted permission returns straight away with no dialog and no request, so no
        // permission result callback follows for it.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

            requestPermissionWithRationale(activity, requestCode, permission, permissionRationale);
        }

    }

    private static void requestPermissionWithRationale(Activity activity, int requestCode, String permission, int permissionRationale) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

            DialogInterface.OnClickListener clickListener = (dialog, which) -> ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);

            // permissionRationale is a string resource ID passed to setMessage. Cancel closes the
            // dialog without requesting the permission.
            new AlertDialog.Builder(activity).setMessage(permissionRationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();

        } else {

            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
        }
    }
}
