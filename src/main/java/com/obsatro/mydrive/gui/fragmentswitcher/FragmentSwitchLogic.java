/*
 * Decides what to show for a requested fragment class and hands a new instance to a
 * FragmentSwitchable. Two classes are handled specially. A map update request opens an error
 * activity instead when the IDX protocol check fails. A contacts request is redirected to a
 * permission request screen until WRITE_CONTACTS is granted. Fragments are created through their
 * no-argument constructors by reflection; instantiation failures are logged and nothing is shown.
 */
package com.obsatro.mydrive.gui.fragmentswitcher;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;

import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.mydrive.gui.activities.ErrorActivity;
import com.obsatro.mydrive.gui.fragments.contacts.ContactsFragment;
import com.obsatro.mydrive.gui.fragments.contacts.ContactsPermissionRequestFragment;
import com.obsatro.mydrive.gui.fragments.mapupdate.MapUpdateFragment;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "FragmentSwitchLogic")
public class FragmentSwitchLogic {
    
    private Context mContext;
    private FragmentSwitchable mFragmentSwitchable;
    
    public FragmentSwitchLogic(Context context, FragmentSwitchable fragmentSwitchable) {
        this.mContext = context;
        this.mFragmentSwitchable = fragmentSwitchable;
    }
    
    public void onReplaceFragment(Class<? extends Fragment> fragmentClass) {
        try {
            // Compares exact classes, so subclasses skip this check. When the protocol matches,
            // the request falls through to the last branch and is instantiated normally.
            if (fragmentClass == MapUpdateFragment.class && !IDXProtocolVersionChecker.
                    getIdxProtocolMatch(mContext)) {
                Intent intent = new Intent(mContext, ErrorActivity.class);
                intent.putExtra("ErrorScreenTypeKey", ErrorActivity.ErrorViewType.IDX_PROTOCOL_MISMATCH);
                mContext.startActivity(intent);
            } else if (fragmentClass == ContactsFragment.class) {
                // Checked on every request, so once the permission is granted the next contacts
                // request goes straight to ContactsFragment.
                if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission
                        .WRITE_CONTACTS) != PermissionChecker.PERMISSION_GRANTED) {
                    mFragmentSwitchable.doReplaceFragment(ContactsPermissionRequestFragment.class.newInstance());
                } else {
                    mFragmentSwitchable.doReplaceFragment(fragmentClass.newInstance());
                }
            } else {
                mFragmentSwitchable.doReplaceFragment(fragmentClass.newInstance());
            }
        } catch (InstantiationException e) {
            Logger.e("InstantiationException, cant load fragment", e);
        } catch (IllegalAccessException e) {
            Logger.e("IllegalAccessException, cant load fragment", e);
        }
        
    }
}
