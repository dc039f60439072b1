/*
 * Background task that asks Firebase for the instance ID and leaves the result to
 * RegistrationCompleteListener. doInBackground only starts the request and returns false whatever
 * the later outcome.
 */
package ch.albenor.pathshare.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public final class FirebaseRegistrationTask extends AsyncTask<Void, Void, Boolean> {

    private final void registerDevice() {

        final FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

        instance.getInstanceId().addOnCompleteListener(RegistrationCompleteListener.instance);
    }

    @Override
    protected Boolean doInBackground(final Void... params) {

        Log.d("Firebase", "Registration started");

        this.registerDevice();

        return false;
    }


}
