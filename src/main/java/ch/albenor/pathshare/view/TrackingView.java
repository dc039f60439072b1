package ch.albenor.pathshare.view;

/**
 * View driven through start, freeze, stop and reset, with a title and subtitle.
 */
public interface TrackingView extends ActivityView {
    void start();

    void freeze();

    void stop();

    void reset();

    String getSubtitle();

    String getContact();
}
