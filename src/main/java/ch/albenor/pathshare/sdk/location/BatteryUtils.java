/*
 * Reads battery figures from the system on each call. The charge counter comes from
 * BatteryManager, and the level and charging status come from the sticky battery-changed
 * broadcast.
 */
package ch.albenor.pathshare.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

class BatteryUtils {
    public static Integer getChargeCounter(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            Integer chargeCounter = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            // A reported zero becomes null, and so does every result below Lollipop, so callers
            // must handle null.
            return chargeCounter == 0 ? null : chargeCounter;
        } else {
            return null;
        }
    }

    public static Integer getBatteryLevel(Context context) {
        // Passing a null receiver only returns the current sticky battery intent and registers
        // nothing.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The cast truncates: level 199 of scale 1000 gives 19.9, which is returned as 19 and
        // counts as low battery in AccuracyController.
        return (int) ((level / (float) scale) * 100.0f);
    }

    public static Boolean isDeviceCharging(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
