/*
 * Validates and submits the signup form. submit checks the name and then the e-mail format. The
 * name, e-mail and show-speed flag are written onto the CurrentUser singleton before its load
 * request runs. On success, the returned tokens are stored, a sync starts and the view opens
 * either the pending session or session setup. On error, the view is unfrozen and an error is
 * shown.
 */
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
        getView().freeze();
        
        CurrentUser currentUser = CurrentUser.getInstance();
        
        currentUser.setName(getView().getName());
        currentUser.setEmail(getView().getEmail());
        currentUser.setShowSpeed(true);
        
        // The user fields are set before load, so the request is made with the values just
        // entered.
        currentUser.load(response -> onSignupResponse(response),
                error -> onSignupError(error)
        );
    }
    
    private void onSignupResponse(JSONObject response) {
        // The private token is read first, so if it is missing the public token is not stored
        // either. A JSONException is ignored and the signup still finishes.
        try {
            CurrentUser.getInstance().setPrivateToken(response.getString("private_token"));
            CurrentUser.getInstance().setPublicToken(response.getString("public_token"));
        } catch (JSONException ignored) {
            // Ignored
        }
        
        finishSignup();
    }
    
    private void onSignupError(VolleyError errors) {
        getView().unfreeze();
        getView().showError();
    }
    
    private void finishSignup() {
        // Sync starts before navigation, using the tokens just stored.
        startSync();
        
        String sessionToken = getView().getSessionToken();
        // Without a session token the user goes on to session setup instead.
        if (sessionToken == null || sessionToken.isEmpty()) {
            getView().openSessionSetup();
        } else {
            getView().openSession(sessionToken);
        }
    }
    
    @Override
    protected String getScreenName() {
        return "Signup";
    }
    
    public void submit() {
        // The name is checked first; an empty or malformed e-mail then shows its error.
        if (getView().getName().isEmpty()) {
            getView().showNoNameError();
        } else if (!getView().getEmail().isEmpty()) {
            // The address must have a local part, "@", a domain containing a dot, and a final part
            // of 2 to 64 letters.
            if (getView().getEmail().matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")) {
                submitSignup();
            } else {
                getView().showInvalidEmailError();
            }
        } else {
            getView().showInvalidEmailError();
        }
    }
}
