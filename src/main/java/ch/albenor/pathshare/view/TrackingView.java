package ch.albenor.pathshare.view;

/**
 * Feedback form: reports the entered text and contact, and shows the outcome.
 */
public interface TrackingView extends ActivityView {
    void unfreeze();

    void freeze();

    void showNoTextError();

    void thankAndClose();

    String getFeedbackText();

    String getContact();
}
