/*
 * Shows a fixed settings layout with no data or listeners, inflated without attaching it so the
 * framework adds it to the container.
 */
package ch.albenor.pathshare.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.albenor.pathshare.R;

public class NoUserSettingsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_no_user, container, false);
    }
}
