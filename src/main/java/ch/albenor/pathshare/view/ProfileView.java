package ch.albenor.pathshare.view;

/**
 * View that reports a count and user name and can show an empty state.
 */
public interface ProfileView extends ActivityView {
    void clearSelection();

    void freeze();

    Integer getCount();

    String getUserName();

    void refresh();

    void showEmpty();
}
