/*
 * Drives the session navigation drawer: a list with one header row for the session presenter
 * followed by one row per participant, the action bar drawer toggle, and the forwarding of row
 * clicks to the host through DrawerCallbacks. The host activity must be a SessionActivity that
 * also implements DrawerCallbacks, and setUp must be called with the drawer layout before
 * configuration changes or menu taps arrive, because it creates drawerToggle. refreshList rebuilds
 * the adapter from the presenter's participants each time it is called. The current user's row
 * carries a switch that starts or stops location sharing through the presenter.
 */
package ch.albenor.pathshare.ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.AnalyticsTracker;
import ch.albenor.pathshare.presenters.SessionPresenter;
import ch.albenor.pathshare.session.Participant;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.ui.activities.SessionActivity;

import java.util.ArrayList;
import java.util.List;

public class SessionDrawerFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so selections made while detached are not
     * forwarded.
     */
    private DrawerCallbacks callbacks;
    /**
     * Created in setUp, and dereferenced by onConfigurationChanged and onOptionsItemSelected
     * without a null check.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View drawerContainer;
    /**
     * Created once on first use and shared by every user row.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener;

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private CompoundButton.OnCheckedChangeListener getCheckedListener() {
        if (checkedListener == null) {
            // One instance is kept so that bindUserRow can remove it and put the same listener
            // back around setChecked.
            checkedListener = (buttonView, isChecked) -> onSharingToggled(buttonView, isChecked);
        }
        return checkedListener;
    }

    /**
     * Logs the tap, then starts or stops sharing according to the switch's new state.
     */
    private void onSharingToggled(CompoundButton buttonView, boolean isChecked) {
        AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
        tracker.trackEvent("ui_action", "tap_button", "toggle_location_sharing", null);

        SessionActivity sessionActivity = (SessionActivity) getActivity();
        SessionPresenter sessionPresenter = sessionActivity.getPresenter();
        if (isChecked) {
            sessionPresenter.shareLocation();
        } else {
            sessionPresenter.stopSharing();
        }
    }

    private void onDrawerItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    private void syncDrawerState() {
        drawerToggle.syncState();
    }

    private void selectItem(int position) {
        // When setUp was never called, the list is not cleared and no drawer is closed, but the
        // callback still fires.
        if (drawerLayout != null) {
            drawerList.setSelected(false);
            // Unchecks the tapped row so no item stays highlighted after the drawer closes.
            drawerList.setItemChecked(position, false);
            drawerLayout.closeDrawer(drawerContainer);
        }
        if (callbacks != null) {
            callbacks.onItemSelected(position);
        }
    }

    /**
     * Each guard returns silently, so calling this before the activity, the presenter, its
     * participants or the list view exist does nothing.
     */
    public void refreshList() {
        final SessionActivity sessionActivity = (SessionActivity) getActivity();
        if (sessionActivity == null) {
            return;
        }
        if (sessionActivity.getPresenter() == null) {
            return;
        }
        if (sessionActivity.getPresenter().getParticipants() == null) {
            return;
        }
        if (drawerList == null) {
            return;
        }
        // The participants are copied and the presenter is inserted at index 0 as the header row.
        // With three participants the list has four rows, participants sit at positions 1 to 3,
        // and the positions passed to onItemSelected count the header.
        List<Object> listData = new ArrayList<>(sessionActivity.getPresenter().getParticipants());
        listData.add(0, sessionActivity.getPresenter());
        // The themed context requires a non-null support action bar.
        drawerList.setAdapter(new ArrayAdapter<Object>(getActionBar().getThemedContext(),
                R.layout.fragment_session_list_item_user,
                listData) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Uses the same type test as getItemViewType, so a recycled convertView always
                // comes from the matching layout.
                if (getItem(position) instanceof SessionPresenter) {
                    return bindSessionRow(position, convertView);
                }
                return bindUserRow(position, convertView);
            }

            // Rows of type 0 show the participants title. The holder lives in the view tag, so a recycled
            // view already has its fields looked up.
            View bindSessionRow(int position, View convertView) {
                SessionRowHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_session_list_item_session, null);
                    holder = new SessionRowHolder();
                    holder.detailsText = convertView.findViewById(R.id.details_text);
                    convertView.setTag(holder);
                } else {
                    holder = (SessionRowHolder) convertView.getTag();
                }

                SessionPresenter presenter = (SessionPresenter) getItem(position);
                holder.detailsText.setText(presenter.getParticipantsTitle());
                return convertView;
            }

            // The holder is stored in the view tag, as in bindSessionRow. The sharing listener is
            // attached once, when the row view is first inflated.
            View bindUserRow(int position, View convertView) {
                UserRowHolder userRowHolder;
                Participant rowData = (Participant) getItem(position);
                if (convertView == null) {
                    userRowHolder = new UserRowHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_session_list_item_user, null);
                    userRowHolder.sharingToggle = convertView.findViewById(R.id.sharing_toggle);
                    userRowHolder.sharingToggle.setOnCheckedChangeListener(getCheckedListener());
                    userRowHolder.nameText = convertView.findViewById(R.id.name_text);
                    userRowHolder.lastUpdateText = convertView.findViewById(R.id.last_update_text);
                    userRowHolder.detailsText = convertView.findViewById(R.id.details_text);
                    userRowHolder.activityImage = convertView.findViewById(R.id.activity_image);
                    convertView.setTag(userRowHolder);
                } else {
                    userRowHolder = (UserRowHolder) convertView.getTag();
                }
                userRowHolder.nameText.setText(rowData.getName());
                userRowHolder.detailsText.setText(rowData.getDescription());
                // The icon is hidden when missing so a recycled row does not keep another
                // participant's icon.
                if (rowData.getActivityIcon() != null) {
                    userRowHolder.activityImage.setImageDrawable(rowData.getActivityIcon());
                    userRowHolder.activityImage.setVisibility(View.VISIBLE);
                } else {
                    userRowHolder.activityImage.setVisibility(View.GONE);
                }
                if (rowData instanceof CurrentUser) {
                    // When the current user hides speed, the description is replaced by the status
                    // text.
                    if (!((CurrentUser) rowData).getShowSpeed()) {
                        userRowHolder.detailsText.setText(rowData.getStatusText());
                    }
                    userRowHolder.sharingToggle.setVisibility(View.VISIBLE);
                    // The listener is removed before setChecked so that restoring the state on a
                    // recycled row does not call onSharingToggled and start or stop sharing.
                    userRowHolder.sharingToggle.setOnCheckedChangeListener(null);
                    userRowHolder.sharingToggle.setChecked(rowData.getSharingLocation());
                    userRowHolder.sharingToggle.setOnCheckedChangeListener(getCheckedListener());
                    userRowHolder.lastUpdateText.setVisibility(View.GONE);
                } else {
                    // Other participants have no toggle and show the time of their last location
                    // instead.
                    userRowHolder.sharingToggle.setVisibility(View.GONE);
                    userRowHolder.lastUpdateText.setVisibility(View.VISIBLE);
                    userRowHolder.lastUpdateText.setText(rowData.formatLocationTime());
                }
                return convertView;
            }

            @Override
            public int getViewTypeCount() {
                // With two view types (0 for the header, 1 for participants), ListView keeps
                // separate recycle pools, so the holder cast on a tag always matches.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                if (getItem(position) instanceof SessionPresenter) {
                    return 0;
                }
                return 1;
            }

            class SessionRowHolder {
                TextView detailsText;
            }

            class UserRowHolder {
                TextView nameText;
                TextView lastUpdateText;
                TextView detailsText;
                SwitchCompat sharingToggle;
                ImageView activityImage;
            }
        });
    }

    /**
     * Looks up the drawer container by id in the activity, turns on the home button, makes the
     * scrim transparent and creates the toggle, passing 0 for both description strings.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerToggle = new ActionBarDrawerToggle(getActivity(),
                drawerLayout,
                0,
                0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is removed, when getActivity() would
                // return null.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }
        };
        // syncState is posted so it runs after the drawer layout has restored its open or closed
        // state.
        drawerLayout.post(() -> syncDrawerState());
        // setDrawerListener replaces any listener set earlier.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is needed so that onOptionsItemSelected receives home button taps for the toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On first attach drawerList is still null, so this returns without building the list.
        refreshList();
        try {
            // The cast is rethrown with a message, so a host that does not implement
            // DrawerCallbacks fails at attach.
            callbacks = (DrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement Callbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's indicator in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerList = (ListView) inflater.inflate(R.layout.fragment_session_navigation_drawer, container, false);
        // A row tap goes through selectItem, which closes the drawer and then notifies the host.
        drawerList.setOnItemClickListener((parent, view, position, id) -> onDrawerItemClick(parent, view, position, id));
        return drawerList;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home button taps to open or close the drawer, and any other item
        // falls through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SessionActivity) getActivity()).trackScreen("Session Drawer");
    }

    public interface DrawerCallbacks {
        void onItemSelected(int position);
    }
}
