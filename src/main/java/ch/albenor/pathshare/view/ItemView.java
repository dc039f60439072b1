package ch.albenor.pathshare.view;

/**
 * View over a list of items with a query, filter and selected id.
 */
public interface ItemView extends ActivityView {
    String getQuery();

    void setQuery(String query);

    void load();

    void showItems();

    void scrollToTop();

    String getSelectedId();

    void clear();

    void freeze();

    String getFilter();
}
