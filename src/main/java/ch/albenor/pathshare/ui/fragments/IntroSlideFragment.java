/*
 * Shows one page of the intro slides. The page index comes from the arguments bundle, and the
 * title, body text and picture are found by resource name using the 1-based page number. For
 * example, page 0 loads the strings "intro.title.1_android" and "intro.text.1_android" and the
 * drawable "intro_screen_1". The page with index 7 hides its title and shows the finish button.
 */
package ch.albenor.pathshare.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.R;

public class IntroSlideFragment extends Fragment {
    private int pageIndex;

    /**
     * The page is stored in the arguments bundle so the fragment can be recreated with the same
     * page.
     */
    public static IntroSlideFragment newInstance(int page) {
        IntroSlideFragment fragment = new IntroSlideFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance, because otherwise getArguments()
        // returns null here.
        pageIndex = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_intro_slide_page, container, false);
        TextView introTitle = rootView.findViewById(R.id.intro_title);
        // getIdentifier returns 0 when no resource has that name, and getString then throws
        // Resources.NotFoundException.
        int titleId = Application.getInstance().getResources().getIdentifier("intro.title." + (pageIndex + 1) + "_android",
                "string", Application.getInstance().getPackageName());
        introTitle.setText(Application.getInstance().getResources().getString(titleId));

        TextView introText = rootView.findViewById(R.id.intro_text);
        int textId = Application.getInstance().getResources()
                .getIdentifier("intro.text." + (pageIndex + 1) + "_android", "string", Application.getInstance().getPackageName());
        introText.setText(Application.getInstance().getResources().getString(textId));
        ImageView introPicture = rootView.findViewById(R.id.intro_picture);
        int imageId = Application.getInstance().getResources()
                .getIdentifier("intro_screen_" + (pageIndex + 1), "drawable", Application.getInstance().getPackageName());
        introPicture.setImageDrawable(ResourcesCompat.getDrawable(getResources(), imageId, null));
        if (pageIndex == 7) {
            introTitle.setVisibility(View.GONE);
            // setPadding takes pixels, so this top gap of 40 changes in size with screen density.
            introText.setPadding(0, 40, 0, 0);
            rootView.findViewById(R.id.intro_finish_button).setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
