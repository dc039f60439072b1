package ch.albenor.pathshare.view;

/**
 * Session setup: reports the entered title and duration, warns of a long session and opens the
 * created one.
 */
public interface ProfileView extends ActivityView {
    void openSession();

    void freeze();

    Integer getDuration();

    String getSessionTitle();

    void unfreeze();

    void showLongDurationWarning();
}
