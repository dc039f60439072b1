package ch.albenor.pathshare.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.albenor.pathshare.wrappers.Marker;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns any received broadcast into a Marker (status update) on the default event bus. The intent
 * contents are ignored.
 */
public class StatusUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new Marker());
    }
}
