/*
 * Immutable snapshot of battery percentage and charge counter, taken once by read(). The counter
 * is null whenever BatteryUtils cannot report one.
 */
package ch.albenor.pathshare.sdk.location;

import android.content.Context;

public class BatteryState {
    private final Integer chargeCounter;
    private final Integer level;

    private BatteryState(Integer level, Integer chargeCounter) {
        this.chargeCounter = chargeCounter;
        this.level = level;
    }

    static BatteryState read(Context context) {
        return new BatteryState(BatteryUtils.getBatteryLevel(context), BatteryUtils.getChargeCounter(context));
    }

    public Integer getLevel() {
        return level;
    }

    public Integer getChargeCounter() {
        return chargeCounter;
    }
}
