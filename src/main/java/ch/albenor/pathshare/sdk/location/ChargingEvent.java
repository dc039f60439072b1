/*
 * Bus message telling whether the device is charging or full.
 */
package ch.albenor.pathshare.sdk.location;

class ChargingEvent {
    private final boolean charging;

    public ChargingEvent(boolean charging) {
        this.charging = charging;
    }

    public boolean isCharging() {
        return charging;
    }
}
