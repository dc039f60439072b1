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
        session = SessionManager.Companion.getInstance();
        this.sessionService = new SessionApi(session);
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
                // Runs before the short token is read below.
                sessionService.updateFromJson(jsonObject);
                CurrentUser.getInstance().setSharingLocation(true);
                String shortToken = session.getShortToken();
                // A response that leaves no short token throws here, so nothing is pushed and the
                // session screen is not opened.
                Objects.requireNonNull(shortToken);
                SessionTokenStack.INSTANCE.push(shortToken);
                getView().openSession();
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyError) {
                getView().unfreeze();
                getView().showError();
            }
        });
    }
    
    public final Integer getDefaultDuration() {
        return CurrentUser.getInstance().getDefaultDuration();
    }
    
    public final String getToken() {
        return session.getShortToken();
    }
    
    public final void submit() {
        session.setName(getView().getSessionTitle());
        Integer duration = getView().getDuration();
        // A null duration throws here after the name has already been stored.
        Objects.requireNonNull(duration);
        session.setDuration(duration);
        // Durations above 180 show the warning and send no request; exactly 180 is accepted.
        if (session.getDuration() > 180) {
            getView().showLongDurationWarning();
        } else {
            requestSession();
        }
    }
}
