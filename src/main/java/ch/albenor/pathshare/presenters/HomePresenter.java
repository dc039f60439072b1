/*
 * Routes the home screen from incoming intents, using the first URI path segment as a session
 * token. The launch intent and every later intent go through onNewIntent. There, a sync is started
 * and the user is sent to signup, intro, an existing session or a newly requested session, based
 * on whether the current user and the SessionManager singleton hold tokens. On resume, screen
 * tracking runs before the Play services check.
 */
package ch.albenor.pathshare.presenters;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.SessionTokenStack;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.SessionManager;
import ch.albenor.pathshare.view.PairingView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;
import java.util.Objects;

public final class HomePresenter extends BasePresenter<PairingView> {
    
    public HomePresenter(PairingView view) {
        super(view);
    }
    
    private void checkPlayServices() {
        // The error is shown when the status is user-recoverable and SERVICE_MISSING, or when it
        // is SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED on its own. Any other status
        // shows nothing.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplication());
        if (GooglePlayServicesUtil.isUserRecoverableError(status)
                && status == ConnectionResult.SERVICE_MISSING
                || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || status == ConnectionResult.SERVICE_DISABLED) {
            getView().showPlayServicesError(status);
        }
    }
    
    /**
     * Opens the session the SessionManager already holds and records its short token on
     * SessionTokenStack first. If the manager has no short token, requireNonNull throws before
     * anything is pushed.
     */
    private void loadSession() {
        String tokenToLoad = SessionManager.Companion.getInstance().getShortToken();
        Objects.requireNonNull(tokenToLoad);
        SessionTokenStack.INSTANCE.push(tokenToLoad);
        showSession(tokenToLoad);
    }
    
    /**
     * Returns the first path segment of the intent's data URI, for example "abc" for the path
     * "/abc/def". It returns null when there is no data, no segments or an empty first segment.
     */
    private String extractSegment(Intent intent) {
        String segment = null;
        Uri data = intent.getData();
        if (data != null) {
            List<String> segments = data.getPathSegments();
            if (segments != null) {
                if (segments.isEmpty()) {
                    return null;
                }
                segment = segments.get(0);
                if (segment != null && segment.length() == 0) {
                    segment = null;
                }
            }
        }
        return segment;
    }
    
    /**
     * Unlike showSession, this also turns location sharing off before opening the requested token.
     */
    private void openSession(String tokenToLoad) {
        CurrentUser.getInstance().setSharingLocation(false);
        getView().openSession(tokenToLoad);
    }
    
    private void showSession(String tokenToLoad) {
        getView().openSession(tokenToLoad);
    }
    
    @Override
    public String getScreenName() {
        return "Home";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Sends the launch intent through the same routing as later intents.
        Intent intent = getIntent();
        onNewIntent(intent);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Sync starts on every intent, before any routing decision.
        startSync();
        
        // With a segment but no user token, the user goes to signup for that segment. A segment
        // different from the current short token opens that session with sharing off. A matching
        // segment falls through to loadSession.
        String pathSegment = extractSegment(intent);
        if (pathSegment != null) {
            CurrentUser currentUser = CurrentUser.getInstance();
            if (!currentUser.hasSessionToken()) {
                Toast.makeText(getApplication(), R.string.user_setup_create_first, Toast.LENGTH_SHORT).show();
                
                getView().openSignupForSession(pathSegment);
                
                return;
            }
            
            // The segment counts as the current session only when the manager holds a token and
            // its short token equals the segment exactly.
            if (SessionManager.Companion.getInstance().hasSessionToken()
                    && Objects.equals(SessionManager.Companion.getInstance().getShortToken(), pathSegment)) {
                // Current session matches the requested token
            } else {
                openSession(pathSegment);
                return;
            }
        } else if (!SessionManager.Companion.getInstance().hasSessionToken()) {
            // With no segment and no session token, the intro is shown only if the user has no
            // token either; otherwise nothing opens.
            CurrentUser currentUser = CurrentUser.getInstance();
            if (!currentUser.hasSessionToken()) {
                getView().openIntro();
            }
            return;
        }
        
        // Load content based on token
        loadSession();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        checkPlayServices();
    }
    
    /**
     * Users with a token go to session setup, and all others go to signup.
     */
    public final void checkSetup() {
        CurrentUser currentUser = CurrentUser.getInstance();
        if (currentUser.hasSessionToken()) {
            getView().openSessionSetup();
        } else {
            getView().openSignup();
        }
    }
}
