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
            Integer level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            // Zero is treated as unsupported and returned as null.
            return level == 0 ? null : level;
        } else {
            return null;
        }
    }

    public static Integer getBatteryLevel(Context context) {
        // A null receiver just returns the sticky battery broadcast without registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        Integer level = intent.getIntExtra("level", -1);
        Integer scale = intent.getIntExtra("scale", -1);
        // The percentage is truncated; for example, level 1 of scale 4 gives 25.
        return (int) ((level.intValue() / Integer.valueOf(scale).floatValue()) * 100.0f);
    }

    // Battery status 2 is charging, 5 is full
    public static Boolean isDeviceCharging(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        Integer status = intent.getIntExtra("status", -1);
        return status == 2 || status == 5;
    }
}
