/*
 * Movement categories that ActivityDetection maps Play services activity types onto.
 */
package ch.albenor.pathshare.sdk.location;

public enum ActivityType {
    STILL,
    TILTING,
    WALKING,
    RUNNING,
    CYCLING,
    TRANSPORT,
    UNKNOWN
}
