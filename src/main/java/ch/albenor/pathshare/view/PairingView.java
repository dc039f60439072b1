package ch.albenor.pathshare.view;

/**
 * View that shows progress, a message and a count, then is dismissed.
 */
public interface PairingView extends ActivityView {
    void showProgress();

    void hideProgress();

    void showMessage(String message);

    void setCount(Integer count);

    void showSession(String title);

    void dismiss();
}
