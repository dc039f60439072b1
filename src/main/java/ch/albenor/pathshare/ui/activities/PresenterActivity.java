/*
 * Builds the subclass's presenter lazily through createPresenter and forwards each lifecycle
 * callback to it after the framework's own handling. The analytics helpers trackEvent and
 * trackScreen also go through the presenter. showError turns any error report into a short
 * connection-error toast. The event bus is fetched from the shared holder on each call and is not
 * kept in a field.
 */
package ch.albenor.pathshare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.EventBusHolder;
import ch.albenor.pathshare.presenters.BasePresenter;
import ch.albenor.pathshare.view.ActivityView;

import org.greenrobot.eventbus.EventBus;

public abstract class PresenterActivity<P extends BasePresenter>
        extends AppCompatActivity implements ActivityView {

    /**
     * Null until getPresenter first runs, and getPresenter is the only place that assigns it.
     */
    private P presenter;

    /**
     * In the subclasses shown, the first getPresenter call comes from the base onCreate, before
     * the subclass inflates its layout, so the presenter is built before any view exists.
     */
    protected abstract P createPresenter();

    public EventBus getEventBus() {
        return EventBusHolder.getEventBus();
    }

    // Created lazily on first access.
    public P getPresenter() {
        if (this.presenter == null) {
            presenter = createPresenter();
        }
        return this.presenter;
    }

    public void showToast(int stringResource) {
        Toast.makeText(this, stringResource, Toast.LENGTH_SHORT).show();
    }

    public void trackEvent(String category, String action, String label, Long value) {
        getPresenter().logEvent(category, action, label, value);
    }

    public void trackScreen(String label) {
        getPresenter().logScreen(label);
    }

    @Override
    public void showError() {
        showToast(R.string.general_error_connection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each forwarding callback calls super first, so the framework has finished its own step
        // before the presenter reacts.
        super.onCreate(savedInstanceState);

        getPresenter().onCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        getPresenter().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        getPresenter().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getPresenter().onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        getPresenter().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        getPresenter().onStop();
    }
}
