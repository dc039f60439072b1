/*
 * Checks in the background whether a host and port can be reached. doInBackground first asks
 * ConnectivityManager for an active, connected network, then resolves the host name and tries a
 * TCP connect. onPostExecute reports the outcome on the UI thread through the Callback. Any
 * failure along the way, whether no network, an unresolved name or a failed connect, is reported
 * as unreachable.
 */
package ch.albenor.pathshare.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class ConnectivityCheck extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onUnreachable();

        void onReachable();
    }

    @SuppressLint("StaticFieldLeak")
    private Context context;

    private String host;
    private Integer port;

    private Callback callback;

    public ConnectivityCheck(Context context, String host, Integer port, Callback callback) {

        // Keeping only the application context avoids holding an Activity beyond its lifetime,
        // which is why the static-field lint warning is suppressed.
        this.context = context.getApplicationContext();

        this.host = host;
        this.port = port;
        this.callback = callback;
    }

    private boolean canConnect(InetAddress address, int port) {

        final Socket socket = new Socket();
        final InetSocketAddress socketAddress = new InetSocketAddress(address, port);

        try {

            // Uses a two-second timeout. A refusal, a timeout or any other IOException makes the
            // method return false.
            socket.connect(socketAddress, 2000);

        } catch (IOException e) {

            return false;

        } finally {

            // The socket serves only as a probe and is closed right after a successful connect.
            // Close failures do not change the result.
            if (socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }

        return true;
    }

    private boolean isNetworkConnected(Context context) {

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // A null result means there is no active network at all. A network can also be present but
        // not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    private InetAddress resolveHost(String host) {

        InetAddress address;

        try {
            address = InetAddress.getByName(host);

        } catch (UnknownHostException e) {

            // An unknown host resolves to null, which doInBackground treats as unreachable.
            address = null;
        }

        return address;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Without any network connection the host cannot be reached
        if (!isNetworkConnected(context)) {

            return false;
        }

        final InetAddress address = resolveHost(host);

        // port must not be null, because it is unboxed for canConnect.
        return (address != null && canConnect(address, port));
    }

    @Override
    protected void onPostExecute(Boolean canConnect) {
        super.onPostExecute(canConnect);

        // With a null callback the result is dropped.
        if (callback != null) {

            if (canConnect) {
                callback.onReachable();
            } else {
                callback.onUnreachable();
            }
        }
    }
}
