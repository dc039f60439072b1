package ch.albenor.pathshare.view;

import com.google.android.gms.common.api.Status;

/**
 * View switching between loading, offline, no-results and Play services status states.
 */
public interface ResultView extends ActivityView {
    void showLoading();

    void hideLoading();

    void showStatus(Status status);

    void showOffline();

    void showNoResults();

    void askToJoinNewSession();

    void close();

    void showNetworkAvailable();
}
