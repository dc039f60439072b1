package ch.albenor.pathshare.view;

/**
 * Home screen: opens sign-up, the intro, session setup or a session, and shows Play services
 * errors.
 */
public interface PairingView extends ActivityView {
    void openSignup();

    void openIntro();

    void openSignupForSession(String sessionShortToken);

    void showPlayServicesError(Integer status);

    void openSession(String sessionShortToken);

    void openSessionSetup();
}
