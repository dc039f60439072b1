package ch.albenor.pathshare.presenters;

import ch.albenor.pathshare.helpers.SessionTokenStack;
import ch.albenor.pathshare.services.SessionApi;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.SessionManager;
import ch.albenor.pathshare.view.ProfileView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.Objects;

/**
 * Provides a session to apply settings to.
 */
public final class SessionSetupPresenter extends BasePresenter<ProfileView> {
    
    private final SessionManager session;
    
    private final SessionApi sessionService;
    
    public SessionSetupPresenter(ProfileView view) {
        super(view);
        // The API wraps the same manager kept in session, so the callback reads the token from
        // that shared instance.
        SessionManager sessionManager = SessionManager.Companion.getInstance();
        session = sessionManager;
        this.sessionService = new SessionApi(sessionManager);
    }
    
    @Override
    protected String getScreenName() {
        return "Session Setup";
    }
    
    public final void requestSession() {
        // Only the error path unfreezes; on success the view stays frozen.
        getView().freeze();
        this.sessionService.createSession(new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject jsonObject) {
                SessionApi sessionApi = sessionService;
                // Runs before the short token is read below.
                sessionApi.updateFromJson(jsonObject);
                CurrentUser instance = CurrentUser.getInstance();
                instance.setSharingLocation(true);
                SessionTokenStack sessionTokenStack = SessionTokenStack.INSTANCE;
                SessionManager sessionManager = session;
                String shortToken = sessionManager.getShortToken();
                // A response that leaves no short token throws here, so nothing is pushed and the
                // selection is not cleared.
                Objects.requireNonNull(shortToken);
                sessionTokenStack.push(shortToken);
                getView().clearSelection();
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyError) {
                getView().refresh();
                getView().getScreenName();
            }
        });
    }
    
    public final Integer getUserId() {
        CurrentUser currentUser = CurrentUser.getInstance();
        // The value is the user's default duration.
        return currentUser.getDefaultDuration();
    }
    
    public final String getToken() {
        return session.getShortToken();
    }
    
    public final void initialize() {
        session.setName(getView().getUserName());
        SessionManager sessionManager = session;
        Integer count = getView().getCount();
        // A null count throws here after the name has already been stored.
        Objects.requireNonNull(count);
        sessionManager.setDuration(count);
        // Durations above 180 show the empty state and send no request; exactly 180 is accepted.
        if (session.getDuration() > 180) {
            getView().showEmpty();
        } else {
            requestSession();
        }
    }
}
