/*
 * Shows which NavCloud account is logged in, read from the pref_nc_username shared preference,
 * next to a logout button. Pressing the button asks the host's ActionBarController to request
 * authentication and sets a flag, so the fragment's next onPause pops it off the back stack.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.login;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.tomtomservices.R;

import nl.sylevia.commons.logging.Logger;

public class LogoutFragment extends Fragment {
	private ActionBarController mActionBarController;
	/**
	 * Set only by the logout click and checked in onPause.
	 */
	private boolean mWantToKillMyself = false;

	private final View.OnClickListener mOnLogoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.d("calling ActionBarController.requestAuthentication()");
			mActionBarController.requestAuthentication();
			mWantToKillMyself = true;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement ActionBarController fails here with a descriptive
		// ClassCastException.
		try {
			mActionBarController = (ActionBarController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity + " must implement ActionBarController");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_logout, container, false);

		mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_title_navcloud));

		// With no stored username, the empty default leaves only the label line and an empty
		// second line.
		String navCloudUsername = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("pref_nc_username", "");

		TextView navCloudTextView = (TextView) fragmentView.findViewById(R.id.tv_logged_in_as);

		Button logoutButton = (Button) fragmentView.findViewById(R.id.btn_nc_logout);

		navCloudTextView.setText(getString(R.string.tt_mobile_nc_logged_in_as) + "\n" +
				navCloudUsername);

		logoutButton.setOnClickListener(mOnLogoutClickListener);

		return fragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The pop happens when the fragment pauses after a logout click; without the flag, a pause
		// leaves the back stack alone.
		if (mWantToKillMyself) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
