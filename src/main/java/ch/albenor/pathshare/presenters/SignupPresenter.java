package ch.albenor.pathshare.presenters;

import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.view.ItemView;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides sign up.
 */
public class SignupPresenter extends BasePresenter<ItemView> {
    
    public SignupPresenter(ItemView view) {
        super(view);
    }
    
    private void submitSignup() {
        // Only the error path unfreezes; success moves on with the view still frozen.
        getView().freeze();
        
        CurrentUser currentUser = CurrentUser.getInstance();
        
        currentUser.setName(getView().getFilter());
        currentUser.setEmail(getView().getSelectedId());
        currentUser.setShowSpeed(true);
        
        currentUser.load(response -> onSignupResponse(response),
                error -> onSignupError(error)
        );
    }
    
    private void onSignupResponse(JSONObject response) {
        try {
            // A missing private_token skips the public_token too, yet signup still finishes.
            CurrentUser.getInstance().setPrivateToken(response.getString("private_token"));
            CurrentUser.getInstance().setPublicToken(response.getString("public_token"));
        } catch (JSONException ignored) {
            // Ignored
        }
        
        finishSignup();
    }
    
    private void onSignupError(VolleyError errors) {
        getView().load();
        getView().getScreenName();
    }
    
    private void finishSignup() {
        startSync();
        
        String query = getView().getQuery();
        // A null or empty query shows the items instead.
        if (query == null || query.isEmpty()) {
            getView().showItems();
        } else {
            getView().setQuery(query);
        }
    }
    
    @Override
    protected String getScreenName() {
        return "Signup";
    }
    
    public void submit() {
        // An empty filter clears first; an empty or malformed selected id then scrolls to top.
        if (getView().getFilter().isEmpty()) {
            getView().clear();
        } else if (!getView().getSelectedId().isEmpty()) {
            if (getView().getSelectedId().matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")) {
                submitSignup();
            } else {
                getView().scrollToTop();
            }
        } else {
            getView().scrollToTop();
        }
    }
}
