package ch.albenor.pathshare.session.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.EventListenerAdapter;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.ui.activities.SessionActivity;

/**
 * This class is responsible for the status snackbar
 */
public class SnackbarController {

    private SessionActivity activity;
    private Boolean locationAvailable;
    private Boolean networkAvailable;

    public SnackbarController(SessionActivity activity) {
        this.activity     = activity;
        // Both states start as available, so no snackbar appears until a disabled event arrives.
        networkAvailable  = true;
        locationAvailable = true;
    }

    private SessionActivity getActivity() {
        return activity;
    }

    /**
     * Create and return a new snackbar instance
     *
     * @return A new snackbar object
     */
    private Snackbar createSnackbar() {
        // Create a new instance of a snackbar
        Snackbar snackbar = Snackbar.with(getContext());
        snackbar.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE);
        snackbar.type(SnackbarType.MULTI_LINE);
        snackbar.allowMultipleActionClicks(true);
        snackbar.swipeToDismiss(false);
        snackbar.position(Snackbar.SnackbarPosition.BOTTOM);
        snackbar.textColorResource(R.color.pathshare_red_text);
        snackbar.color(Color.RED);
        snackbar.eventListener(new SnackbarCallback());
        return snackbar;
    }

    /**
     * Build the message shown in the snackbar based on the current status.
     *
     * @return The generated message
     */
    private String buildStatusMessage() {
        String message = "";

        // If location is not available, add according notice
        if(!locationAvailable) {
            // Each notice gets a leading space and the result is trimmed afterwards. One notice
            // has no extra space, and two are joined by a single space.
            message += " " + getContext().getString(R.string.general_status_no_location);
        }

        // If network is not available, add according notice
        if(!networkAvailable) {
            message += " " + getContext().getString(R.string.general_status_no_network);
        }

        // Trim whitespaces from both ends
        message = message.trim();
        // The message is empty when both location and network are available.
        return message;
    }

    /**
     * Dismiss the currently shown snackbar.
     */
    private void dismiss() {
        SnackbarManager.dismiss();
    }

    /**
     * Opens system location settings page
     *
     * @param snackbar The currently open SnackBar object
     */
    private void openSettings(Snackbar snackbar) {
        // The snackbar argument is not used; null is passed on.
        getActivity().openLocationSettings(null);
    }

    private Context getContext() {
        // Strings are loaded through the application context.
        return getActivity().getApplicationContext();
    }

    /**
     * Callback containing actions to perform when the snackbar is shown or dismissed
     */
    class SnackbarCallback extends EventListenerAdapter {

        private Integer getAnchorY() {
            // This is the resting Y of the toggle buttons at the bottom of the map container, e.g.
            // a 1600 px container and 200 px buttons give 1400.
            int anchorY = getActivity().findViewById(R.id.session_map_container).getHeight() - getActivity().getToggleButtons().getHeight();
            return anchorY;
        }

        /**
         * Lifts the buttons by the snackbar height over 300 ms, e.g. 1400 - 150 = 1250.
         */
        private void slideUpForSnackbar(final Snackbar snackbar) {
            // Move the toggle buttons up above the snackbar
            getActivity().getToggleButtons().animate().y(getAnchorY() - snackbar.getHeight()).setDuration(300);
        }

        private void slideDownForSnackbar() {
            getActivity().getToggleButtons().animate().y(getAnchorY()).setDuration(300);
        }

        @Override
        public void onShow(Snackbar snackBar) {
            super.onShow(snackBar);
            slideUpForSnackbar(snackBar);
        }

        @Override
        public void onDismiss(Snackbar snackBar) {
            super.onDismiss(snackBar);
            slideDownForSnackbar();
        }

        @Override
        public void onShowByReplace(Snackbar snackBar) {
            super.onShowByReplace(snackBar);
            slideUpForSnackbar(snackBar);
        }

        @Override
        public void onDismissByReplace(Snackbar snackBar) {
            super.onDismissByReplace(snackBar);
            slideDownForSnackbar();
        }

    }

    private void applyStyle(Snackbar snackbar) {

        // If location is not available, apply a "Settings" button giving the user the ability to open settings dialog
        if(!locationAvailable) {
            // The settings action is added only while location is off; a network-only message has
            // no action.
            snackbar.actionLabel(R.string.settings_title);
            snackbar.actionLabelTypeface(Typeface.DEFAULT_BOLD);
            snackbar.actionColorResource(R.color.pathshare_red_text);

            snackbar.actionListener(callback -> openSettings(callback));
        }
    }

    private void show(String message) {
        final Snackbar snackbar = createSnackbar();
        snackbar.text(message);
        applyStyle(snackbar);
        SnackbarManager.show(snackbar, getActivity());
    }

    private void refresh() {
        final String message = buildStatusMessage();
        // Every refresh with a message builds a new snackbar holding the combined text. An empty
        // message dismisses instead.
        if(!message.isEmpty()) {
            show(message);
        } else {
            dismiss();
        }
    }

    /**
     * This event gets called when the location service gets enabled.
     * It refreshes the cached variable, then dismisses the snack bar if no other error is present.
     */
    public void onLocationEnabled() {
        locationAvailable = true;
        refresh();
    }

    /**
     * This event gets called when the location service gets disabled.
     * It refreshes the cached variable, then shows the snack bar with the current status.
     */
    public void onLocationDisabled() {
        locationAvailable = false;
        refresh();
    }

    /**
     * This event gets called when the network gets enabled.
     * It refreshes the cached variable, then dismisses the snack bar if no other error is present.
     */
    public void onNetworkEnabled() {
        networkAvailable = true;
        refresh();
    }

    /**
     * This event gets called when the network gets disabled.
     * It refreshes the cached variable, then shows the snack bar with the current status.
     */
    public void onNetworkDisabled() {
        networkAvailable = false;
        refresh();
    }

}
