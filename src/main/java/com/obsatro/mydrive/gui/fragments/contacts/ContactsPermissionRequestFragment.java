/*
 * Stands in for the contacts list until the app holds the contacts permissions, then replaces
 * itself with ContactsFragment. onAttach binds the host as ActionBarController, which onCreateView
 * needs for the title. When the app targets API 23 or higher it asks for write and read contacts
 * as soon as the view is built; the screen's button then either asks again or opens the app's
 * system settings page. onResume and the permission result both check for a grant and swap in the
 * contacts list.
 */
package com.obsatro.mydrive.gui.fragments.contacts;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;

import nl.sylevia.commons.logging.Logger;

public class ContactsPermissionRequestFragment extends Fragment {

    private static final int CONTACTS_PERMISSION_REQUEST_CODE = 5678;
    private ActionBarController mActionBarController;
    private Button mButton;
    /**
     * Stays 0 if the package lookup fails, which skips the automatic request.
     */
    private int targetSdkVersion = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_menu_contacts));
        View fragmentView = inflater.inflate(R.layout.contacts_no_permissions, container, false);
        mButton = (Button) fragmentView.findViewById(R.id.btn_contacts_permission_request);
        setButton();

        try {
            Application application = getActivity().getApplication();
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            if (packageInfo != null) {
                targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.d("NameNotFoundException");
        }

        // Runtime permission requests apply only to apps targeting API 23 (M) or higher.
        if (targetSdkVersion >= Build.VERSION_CODES.M) {
            requestContactsPermission();
        }

        return fragmentView;
    }

    /**
     * shouldShowRequestPermissionRationale is true after a plain denial, so the button asks again;
     * otherwise, including after "don't ask again", it sends the user to the settings page.
     */
    private void setButton() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS)) {
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestContactsPermission();
                }
            });
        } else {
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSettings();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // check if is already granted (user may have changed the status manually by returning from settings)
        int contactsPermission = PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS);
        if (contactsPermission == PackageManager.PERMISSION_GRANTED) {
            loadContactsFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == CONTACTS_PERMISSION_REQUEST_CODE) {
            // Both entries must be granted, in the order requested: index 0 is write and index 1
            // is read. A partial or cancelled result, which may be an empty array, reruns
            // setButton so the button matches the new state.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                loadContactsFragment();
            } else {
                setButton();
            }
        }
    }

    private void requestContactsPermission() {
        this.requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST_CODE);
    }

    /**
     * Opens the system details page for this package as a separate task kept out of history and
     * recents; on return onResume checks the permission again.
     */
    private void openSettings() {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mActionBarController = (ActionBarController) context;
        } catch (ClassCastException cast_exception) {
            throw new ClassCastException(context + " must implement ActionBarController");
        }
    }

    /**
     * commitAllowingStateLoss lets the swap run even after the activity has saved its state, as
     * can happen from a permission callback; the swap may then be lost if that saved state is
     * restored.
     */
    private void loadContactsFragment() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new ContactsFragment())
                .commitAllowingStateLoss();
    }
}
