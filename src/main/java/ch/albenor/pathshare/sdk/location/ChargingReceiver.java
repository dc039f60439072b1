/*
 * Turns each battery broadcast it receives into a ChargingEvent on the shared bus.
 */
package ch.albenor.pathshare.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class ChargingReceiver extends BroadcastReceiver {
    private Boolean isChargingIntent(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging. A missing status reads as -1 and therefore as not
        // charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBusProvider.getEventBus().post(new ChargingEvent(isChargingIntent(intent)));
    }
}
