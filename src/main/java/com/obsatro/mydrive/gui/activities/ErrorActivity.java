/*
 * Shows one error screen chosen by an ErrorViewType passed in the launching intent. onCreate reads
 * the type, puts the matching error fragment into the content frame, sets an optional action bar
 * title and wires the action bar icon to dismissal. Dismissal, whether from the icon or through
 * the Dismissible interface, just finishes the activity.
 */
package com.obsatro.mydrive.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mydrive.gui.fragments.error.ConnectionWithCarLostFragment;
import com.obsatro.mydrive.gui.fragments.error.ErrorBaseFragment;
import com.obsatro.mydrive.gui.fragments.error.IDXProtocolMismatchFragment;
import com.obsatro.mydrive.gui.fragments.error.NoSpaceLeftOnHeadUnitFragment;
import com.obsatro.mydrive.gui.fragments.error.NoSpaceLeftOnPhoneFragment;
import com.obsatro.mydrive.gui.fragments.error.ProblemConnectingToMapServerFragment;

public class ErrorActivity extends AppCompatActivity implements ErrorBaseFragment.Dismissible {
    /**
     * Intent extra keys: the first carries a Serializable ErrorViewType, the second an optional
     * title string.
     */
    public static final String EErrorBundleKey = "ErrorScreenTypeKey";
    public static final String EErrorActionbarTitle = "ErrorScreenActionbarTitle";

    public static enum ErrorViewType {
        IDX_PROTOCOL_MISMATCH,
        NO_SPACE_LEFT_ON_HEAD_UNIT,
        PROBLEM_CONNECTING_TO_MAP_SERVER,
        CONNECTION_WITH_CAR_LOST,
        NO_SPACE_LEFT_ON_PHONE
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_screen);
        // The extra is required: a missing type reaches loadFragment as null, and switching on a
        // null enum throws a NullPointerException.
        loadFragment((ErrorViewType) getIntent().getSerializableExtra(EErrorBundleKey));

        final String title = getIntent().getStringExtra(EErrorActionbarTitle);
        // Without a title extra the title view keeps whatever text the layout gives it.
        if (title != null) {
            final TextView actionBarTitle = (TextView) findViewById(R.id.tv_actionbar_title);
            actionBarTitle.setText(title);
        }

        final View actionButton = findViewById(R.id.iv_actionbar_icon);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onDismissAction();
            }
        });
    }

    public void loadFragment(final ErrorViewType type) {
        // Each case creates a fresh fragment for its type; a constant added to ErrorViewType
        // without a case here ends in the IllegalStateException below.
        switch (type) {
            case IDX_PROTOCOL_MISMATCH:
                final IDXProtocolMismatchFragment errorFragment = new IDXProtocolMismatchFragment();
                replaceFragment(errorFragment);
                break;
            case NO_SPACE_LEFT_ON_HEAD_UNIT:
                final NoSpaceLeftOnHeadUnitFragment noSpaceLeftOnHeadUnitFragment
                        = new NoSpaceLeftOnHeadUnitFragment();
                replaceFragment(noSpaceLeftOnHeadUnitFragment);
                break;
            case PROBLEM_CONNECTING_TO_MAP_SERVER:
                final ProblemConnectingToMapServerFragment mapServerProblemFragment
                        = new ProblemConnectingToMapServerFragment();
                replaceFragment(mapServerProblemFragment);
                break;
            case CONNECTION_WITH_CAR_LOST:
                final ConnectionWithCarLostFragment connectionWithCarLostFragment
                        = new ConnectionWithCarLostFragment();
                replaceFragment(connectionWithCarLostFragment);
                break;
            case NO_SPACE_LEFT_ON_PHONE:
                final NoSpaceLeftOnPhoneFragment noSpaceLeftOnPhoneFragment
                        = new NoSpaceLeftOnPhoneFragment();
                replaceFragment(noSpaceLeftOnPhoneFragment);
                break;
            default:
                throw new IllegalStateException("Unknown error fragment");
        }
    }

    @Override
    public void onDismissAction() {
        finish();
    }

    private void replaceFragment(final Fragment newScreenFragment) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replace removes any fragment already in content_frame, so loading a second type swaps
        // the screen instead of stacking it, and no back stack entry is added.
        transaction.replace(R.id.content_frame, newScreenFragment, getTagForFragment(newScreenFragment));
        transaction.commit();
    }

    private static String getTagForFragment(final Fragment fragment) {
        // The fully qualified class name is the tag, so each error fragment class always gets the
        // same tag for lookup.
        return fragment.getClass().getName();
    }
}
