/*
 * Builds a feedback request from the view and posts it. The message text and contact come from the
 * view, and the OS name, platform release and app version name are added. All of it is posted to
 * the v2 "/feedbacks" endpoint through the application's request queue. submit is the entry point.
 * The view stays frozen from the moment sending starts until either Volley callback unfreezes it.
 */
package ch.albenor.pathshare.presenters;

import android.os.Build;

import ch.albenor.pathshare.helpers.AppConfig;
import ch.albenor.pathshare.helpers.AuthJsonRequest;
import ch.albenor.pathshare.view.TrackingView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides feedback submission.
 */
public class FeedbackPresenter extends BasePresenter<TrackingView> {
    
    public FeedbackPresenter(TrackingView view) {
        super(view);
    }
    
    /**
     * Nests the five values under one "feedback" key, so the body looks like {"feedback": {"text":
     * ..., "os": ..., ...}}. A JSONException from put is swallowed and whatever object was built
     * so far is returned.
     */
    private JSONObject buildFeedbackJson(String text, String os, String os_version,
                                         String client_version, String contact) {
        JSONObject json = new JSONObject();
        JSONObject feedback = new JSONObject();
        
        try {
            feedback.put("text", text);
            feedback.put("os", os);
            feedback.put("os_version", os_version);
            feedback.put("client_version", client_version);
            feedback.put("contact", contact);
            
            json.put("feedback", feedback);
        } catch (JSONException ignored) {
            // Ignore
        }
        
        return json;
    }
    
    private void onFeedbackSent(JSONObject response) {
        getView().unfreeze();
        getView().thankAndClose();
    }
    
    private void onFeedbackError(VolleyError error) {
        getView().unfreeze();
        getView().showError();
    }
    
    @Override
    public String getScreenName() {
        return "Feedback";
    }
    
    private void sendFeedback() {
        // Freezing comes first, so input stays blocked until onFeedbackSent or onFeedbackError
        // runs.
        getView().freeze();
        
        // The os value is always the literal "android", os_version is the platform release string
        // and client_version is the application's version name.
        String os = "android";
        String os_version = Build.VERSION.RELEASE;
        String client_version = getApplication().getVersionName();
        
        String text = getView().getFeedbackText();
        String contact = getView().getContact();
        
        JSONObject jsonPost = buildFeedbackJson(text, os, os_version, client_version, contact);
        
        // Both callbacks unfreeze the view; success also thanks the user and closes, error shows a
        // message.
        Response.Listener<JSONObject> listener = this::onFeedbackSent;
        Response.ErrorListener errorListener = this::onFeedbackError;
        
        AuthJsonRequest feedbackRequest = new AuthJsonRequest(Request.Method.POST,
                AppConfig.INSTANCE.getApiV2Url() + "/feedbacks", jsonPost,
                listener, errorListener);
        
        getApplication().addToQueue(feedbackRequest);
    }
    
    public void submit() {
        // An empty message sends nothing and only shows its error. getFeedbackText must not return
        // null.
        if (getView().getFeedbackText().isEmpty()) {
            getView().showNoTextError();
        } else {
            sendFeedback();
        }
    }
}
