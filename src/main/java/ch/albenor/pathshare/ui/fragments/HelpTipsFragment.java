package ch.albenor.pathshare.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.albenor.pathshare.R;

import java.util.Calendar;

public class HelpTipsFragment extends Fragment {

    private void setTextById(View parent, int id, String text) {
        TextView targetTextView = parent.findViewById(id);
        // A layout without the requested text view is skipped instead of failing on a null view.
        if (targetTextView == null) {
            return;
        }
        targetTextView.setText(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_help_tips, container, false);
        setTextById(mainView, R.id.app_version_value, "2.0.8" + " (" + "134" + ")");
        Calendar now = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone and locale, so the year follows the
        // device clock.
        setTextById(mainView, R.id.copyright, "Copyright \u00A9 " + now.get(Calendar.YEAR) + " Example Software Ltd.\nAll rights reserved.");
        return mainView;
    }
}
