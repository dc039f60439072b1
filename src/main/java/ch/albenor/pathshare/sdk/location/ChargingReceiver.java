package ch.albenor.pathshare.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by LocationTracker for ACTION_BATTERY_CHANGED. It posts the charging state on every
 * broadcast.
 */
class ChargingReceiver extends BroadcastReceiver {
    // Battery status 2 is charging, 5 is full
    private Boolean isChargingIntent(Intent intent) {
        // A missing extra gives -1, which counts as not charging.
        Integer status = intent.getIntExtra("status", -1);
        return status == 2 || status == 5;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBusProvider.getEventBus().post(new ChargingEvent(isChargingIntent(intent)));
    }
}
