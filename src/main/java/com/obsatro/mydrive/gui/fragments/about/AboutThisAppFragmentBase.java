package com.obsatro.mydrive.gui.fragments.about;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.customtabs.CustomTabActivityHelper;
import com.obsatro.mydrive.customtabs.CustomTabsFallback;
import com.obsatro.mydrive.customtabs.CustomTabsIntentFactory;

/**
 * The AboutThisAppFragment shows information about the application. It gives an
 * overview of versioning, terms and conditions, copyrights and open source
 * software and shows button to open them in more detail. Please note: this is a
 * base class that doesn't do much itself.
 */
public class AboutThisAppFragmentBase extends Fragment implements AboutThisAppViewModel.Callback {
    protected  AboutThisAppViewModel mViewModel;
    protected TextView mVersionText;
    private ActionBarController mActionBarController;
    private CustomTabActivityHelper mCustomTabActivityHelper;
    private Uri mCopyrightUri;

    /**
     * Called when a fragment is first attached to its context.
     * onCreate(Bundle) will be called after this.
     *
     * @param activity the Activity that implements ActionBarController
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The cast happens once at attach time, so a host activity without ActionBarController
            // fails at once with a message naming it, not later at the first title update.
            mActionBarController = (ActionBarController) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActionBarController");
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is
     * optional, and non-graphical fragments can return null (which is the
     * default implementation). This will be called between onCreate(Bundle) and
     * onActivityCreated(Bundle).
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views
     *                           in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI
     *                           should be attached to. The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a
     *                           previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // A new view model is made for every created view and released in onDestroyView, so each
        // view has its own bound model.
        mViewModel = new AboutThisAppViewModel(getActivity());
        mViewModel.bind(this);

        final View fragmentView = inflater.inflate(R.layout.fragment_about, container, false);

        mVersionText = (TextView) fragmentView.findViewById(R.id.tv_about_version);

        // Tapping the version swaps the short version name for the full build string that the view
        // model computed.
        mVersionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewModel.setFullAppVersion();
            }
        });

        setupTermsAndConditionsButton(fragmentView);
        setupOpenSourceSoftwareButton(fragmentView);
        setupCopyrightButton(fragmentView);

        ((ActionBarController) getActivity()).setTitle(getResources().getString(R.string.tt_mobile_menu_about));

        // Both calls reach the attached activity, so this second title is the one left showing.
        mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_title_about_screen));

        setupCustomTabs();

        return fragmentView;
    }

    private void setupCustomTabs() {
        mCustomTabActivityHelper = new CustomTabActivityHelper();

        // The page URL resource is a format string filled with the locale resource, so the linked
        // page follows the app language.
        final Uri termsAndConditionsUri = Uri.parse(getString(R.string.tt_mobile_tscs_page_url,
                getString(R.string.tt_mobile_language_locale)));

        // The null arguments mean this hint passes no extras and no list of other likely URLs.
        mCustomTabActivityHelper.mayLaunchUrl(termsAndConditionsUri, null, null);

        mCopyrightUri = Uri.parse(getString(R.string.tt_mobile_copyright_page_url,
                getString(R.string.tt_mobile_language_locale)));

        mCustomTabActivityHelper.mayLaunchUrl(mCopyrightUri, null, null);
    }

    @Override
    public void onDestroyView() {
        // The model is unbound and dropped with the view; onCreateView builds a fresh one next
        // time.
        mViewModel.unbind();
        mViewModel = null;
        super.onDestroyView();
    }

    @Override
    public void onBound() {

    }

    @Override
    public void setAppVersion(final String versionName) {
        // The same format resource wraps both the short version name and the full build string.
        mVersionText.setText(getString(R.string.tt_mobile_version, versionName));
    }

    private void setupTermsAndConditionsButton(final View fragmentView) {
        final View nissanTSCS = fragmentView.findViewById(R.id.terms_and_conditions);
        nissanTSCS.setVisibility(View.VISIBLE);
        final TextView itemTitle = (TextView) nissanTSCS.findViewById(R.id.tv_item);
        itemTitle.setText(R.string.tt_mobile_nissan_connect_tscs);

        nissanTSCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openTermsAndConditionsWebsite(getActivity(), mCustomTabActivityHelper);
            }
        });
    }

    /**
     * Opens the terms and conditions website.
     *
     * @param activity                  the activity to start the action on
     * @param customTabActivityHelper the customTabsHelper to customize the browser UI
     */
    public static void openTermsAndConditionsWebsite(final Activity activity, final CustomTabActivityHelper customTabActivityHelper) {
        // Static, taking the activity and helper as parameters, so it needs no fragment state; it
        // therefore rebuilds the terms URI instead of reusing a field.
        final Uri termsAndConditionsUri = Uri.parse(activity.getString(R.string.tt_mobile_tscs_page_url,
                activity.getString(R.string.tt_mobile_language_locale)));

        final CustomTabsIntent customTabsIntent =
                CustomTabsIntentFactory
                        .createCustomTabsIntentBuilder(customTabActivityHelper
                                .getSession(), activity)
                        .build();

        CustomTabActivityHelper.openCustomTab(activity,
                customTabsIntent, termsAndConditionsUri, new CustomTabsFallback());
    }

    private void setupOpenSourceSoftwareButton(final View fragmentView) {
        final View ossInclude = fragmentView.findViewById(R.id.incl_about_oss);
        ossInclude.setVisibility(View.VISIBLE);
        final TextView itemTitle = (TextView) ossInclude.findViewById(R.id.tv_item);
        itemTitle.setText(R.string.tt_mobile_opensource);
        ossInclude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The open source screen replaces the whole content frame and goes on the back
                // stack, so Back returns to this screen.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, new OpenSourceSoftwareFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    private void setupCopyrightButton(final View fragmentView) {
        final View ossInclude = fragmentView.findViewById(R.id.incl_copyright);
        ossInclude.setVisibility(View.VISIBLE);
        final TextView itemTitle = (TextView) ossInclude.findViewById(R.id.tv_item);
        itemTitle.setText(R.string.tt_mobile_title_about);
        ossInclude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openCopyrightWebsite();
            }
        });
    }

    private void openCopyrightWebsite() {
        final CustomTabsIntent customTabsIntent =
                CustomTabsIntentFactory
                        .createCustomTabsIntentBuilder(mCustomTabActivityHelper
                                .getSession(), getActivity())
                        .build();

        // Uses the URI built and pre-warmed in setupCustomTabs.
        CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, mCopyrightUri, new CustomTabsFallback());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The custom tabs service stays bound only while the fragment is started; each bind here
        // is paired with the unbind in onStop.
        mCustomTabActivityHelper.bindCustomTabsService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(getActivity());
    }
}
