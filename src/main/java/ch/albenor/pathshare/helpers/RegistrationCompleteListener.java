/*
 * Handles the Firebase instance ID result. On failure it logs and stops. On success it stores the
 * token on CurrentUser only when no registration ID is stored yet, then reloads the profile and
 * starts a sync. An existing registration ID is never replaced here, even when Firebase returns a
 * different token.
 */
package ch.albenor.pathshare.helpers;

import android.util.Log;

import ch.albenor.pathshare.services.notification.SyncRunner;
import ch.albenor.pathshare.session.CurrentUser;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

final class RegistrationCompleteListener implements OnCompleteListener<InstanceIdResult> {

    public static final RegistrationCompleteListener instance = new RegistrationCompleteListener();

    @Override
    public final void onComplete(final Task<InstanceIdResult> task) {

        if (!task.isSuccessful()) {

            Log.w("Firebase", "getInstanceId failed", task.getException());

            return;
        }

        final InstanceIdResult result = task.getResult();

        // A successful task with a null result stores a null ID.
        final String newRegistrationId = result != null ? result.getToken() : null;
        final CurrentUser currentUser = CurrentUser.getInstance();

        if (currentUser.getRegistrationId() == null) {

            Log.d("Firebase", "Device registered, registration ID=" + newRegistrationId);

            currentUser.setRegistrationId(newRegistrationId);
            // The profile carrying the new ID goes to the server, when a user exists, before the
            // sync below starts.
            currentUser.reloadIfHasName();

            // A new SyncRunner is built for each registration, and its sync starts right away.
            final SyncRunner runner = new SyncRunner(currentUser);
            runner.sync();
        }
    }
}
