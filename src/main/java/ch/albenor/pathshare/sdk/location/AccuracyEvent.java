/*
 * Immutable bus message carrying the newly chosen accuracy mode to subscribers.
 */
package ch.albenor.pathshare.sdk.location;

class AccuracyEvent {
    private final AccuracyMode accuracy;

    public AccuracyEvent(AccuracyMode accuracyMode) {
        this.accuracy = accuracyMode;
    }

    public AccuracyMode getAccuracy() {
        return accuracy;
    }
}
