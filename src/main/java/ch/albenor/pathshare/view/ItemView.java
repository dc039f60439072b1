package ch.albenor.pathshare.view;

/**
 * Sign-up form: the entered name and e-mail, the session token it was opened with, and the
 * outcomes.
 */
public interface ItemView extends ActivityView {
    String getSessionToken();

    void openSession(String sessionToken);

    void unfreeze();

    void openSessionSetup();

    void showInvalidEmailError();

    String getEmail();

    void showNoNameError();

    void freeze();

    String getName();
}
