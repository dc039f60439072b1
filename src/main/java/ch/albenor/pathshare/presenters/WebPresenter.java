/*
 * Reads the "title" and "url" extras of the view's intent for a web screen and tracks the screen
 * under its url.
 */
package ch.albenor.pathshare.presenters;

import ch.albenor.pathshare.view.ContentView;

/**
 * Provides the title and url passed to a web screen.
 */
public class WebPresenter extends BasePresenter<ContentView> {
    
    public WebPresenter(ContentView view) {
        super(view);
    }
    
    @Override
    protected String getScreenName() {
        // For a url extra "help", the tracked name is "Web: help".
        return "Web: " + getUrl();
    }
    
    public String getTitle() {
        // Both getters need the intent to carry extras.
        return getIntent().getExtras().getString("title");
    }
    
    public String getUrl() {
        return getIntent().getExtras().getString("url");
    }
}
