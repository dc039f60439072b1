package ch.albenor.pathshare.view;

import com.google.android.gms.common.api.Status;

/**
 * Session screen: the countdown, the location and network states, location-settings resolution,
 * the join-new-session prompt and closing.
 */
public interface ResultView extends ActivityView {
    void startCountDown();

    void showNetworkUnavailable();

    void showStatus(Status status);

    void showLocationDisabled();

    void showLocationEnabled();

    void askToJoinNewSession();

    void close();

    void showNetworkAvailable();
}
