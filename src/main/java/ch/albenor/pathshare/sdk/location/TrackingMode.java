/*
 * Tracking modes; getLabel lowercases the constant name, so SMART becomes smart.
 */
package ch.albenor.pathshare.sdk.location;

public enum TrackingMode {
    APPROXIMATE,
    ECO,
    ACCURATE,
    MEDIUM,
    SMART;

    public String getLabel() {
        return toString().toLowerCase();
    }
}
