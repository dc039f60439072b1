/*
 * Checked exception, without a message, that building a LocationTrackingManager declares.
 */
package ch.albenor.pathshare.sdk.location;

public class TrackingException extends Exception {
    public TrackingException() {
    }
}
