/*
 * Hosts a MapUpdateFragment in add mode under a custom toolbar with a back icon and a title.
 * onCreate builds the toolbar and places the fragment, and replaceFragment gives every fragment it
 * shows the same TYPE_ADD argument. The toolbar icon and the system back key first offer the event
 * to the current fragment if it implements OnBackEventListener; if the fragment does not handle
 * it, the back stack is popped. Most ActionBarController methods are empty here. mStateSaved is
 * set in onSaveInstanceState and cleared in onStart, and while it is set the pop methods do
 * nothing.
 */
package com.obsatro.mydrive.gui.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.gui.fragments.mapupdate.MapUpdateFragment;

import nl.sylevia.commons.logging.Logger;

public class MapAddActivity extends AppCompatActivity implements ActionBarController
{
    private Toolbar mToolbar;
    private TextView mActionBarTitle;
    private Drawable mActionBarFlowDrawable;
    private ImageView mActionBarIcon;
    private View mActionBarSeparatorLine;
    /**
     * True between onSaveInstanceState and the next onStart; while it is set, the immediate
     * back-stack pops are skipped.
     */
    private boolean mStateSaved;

    // This listener is used for all action bar click handling
    private final View.OnClickListener mOnActionBarViewClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.iv_actionbar_icon)
            {
                handleActionBarBackPressed();
            }
            else
            {
                Logger.d("Received click event from unknown view -> ignoring");
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mapupdate_add_activity_layout);
        // Inflated with no parent and then added to the toolbar. The icon, title and separator
        // views are kept in fields for the controller methods.
        View customActionBar = LayoutInflater.from(this).inflate(R.layout.custom_actionbar_layout, null);
        mActionBarIcon = (ImageView) customActionBar.findViewById(R.id.iv_actionbar_icon);
        mActionBarIcon.setOnClickListener(mOnActionBarViewClickListener);
        mActionBarTitle = (TextView) customActionBar.findViewById(R.id.tv_actionbar_title);
        mActionBarFlowDrawable = getResources().getDrawable(R.drawable.btn_back);
        mActionBarSeparatorLine = customActionBar.findViewById(R.id.v_actionbar_separator_line);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.addView(customActionBar);

        showBackButton();

        // replaceFragment always records its transaction, so this first fragment also goes on the
        // back stack.
        replaceFragment(new MapUpdateFragment());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Back-stack pops are allowed again once the activity is started.
        mStateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // From here on, popBackStackImmediate would throw IllegalStateException, which is why the
        // pop methods check this flag.
        mStateSaved = true;
    }

    /**
     * On a toolbar back tap the fragment is asked first, through onActionBarBackPressed. If it
     * declines, one back-stack entry is popped; with an empty stack nothing happens, so this path
     * never finishes the activity.
     */
    private void handleActionBarBackPressed()
    {
        if (!onBackPressed_FragmentCall(true))
        {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Returns true only when the fragment in content_frame implements OnBackEventListener and its
     * handler consumes the event; a missing or non-listener fragment gives false. The flag chooses
     * which of the two handlers is called.
     */
    private boolean onBackPressed_FragmentCall(boolean isActionBarPressed)
    {
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        boolean consumeEvent = false;
        if (mainFragment instanceof OnBackEventListener)
        {
            OnBackEventListener listener = (OnBackEventListener) mainFragment;
            consumeEvent = isActionBarPressed ? listener.onActionBarBackPressed() : listener.onBackPressed();
        }

        return consumeEvent;
    }

    @Override
    public void onBackPressed()
    {
        // An unconsumed system back goes to AppCompatActivity, which pops the fragment back stack,
        // or finishes the activity when the stack is empty.
        if (!onBackPressed_FragmentCall(false))
        {
            super.onBackPressed();
        }
    }

    @Override
    public void showSearchResult(Bundle bundle)
    {
        /* do not support here */
    }

    @Override
    public void exitFromSearchMode()
    {
        /* do not support here */
    }

    @Override
    public void setTitle(String title)
    {
        // A null title keeps the current text; any other title is shown upper-cased, so "Add map"
        // becomes "ADD MAP".
        if (title != null)
        {
            mActionBarTitle.setText(title.toUpperCase());
        }
    }

    @Override
    public void showSearchBox()
    {
        /* do not support here */
    }

    @Override
    public void showSearchBoxClearButton(boolean show)
    {
        /* do not support here */
    }

    @Override
    public void showTitle()
    {
        // Sets the toolbar to the dimension resource height before showing the title; the int cast
        // truncates that dimension to whole pixels.
        resizeToolBar((int) getResources().getDimension(R.dimen.toolbar_size));
        mActionBarTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSeparator(boolean state)
    {
        if (state)
        {
            mActionBarSeparatorLine.setVisibility(View.VISIBLE);
        }
        else
        {
            mActionBarSeparatorLine.setVisibility(View.GONE);
        }
    }

    private void resizeToolBar(int size)
    {
        // Changing the height in the params has no visible effect until requestLayout starts a new
        // layout pass.
        mToolbar.getLayoutParams().height = size;
        mToolbar.requestLayout();
    }

    @Override
    public void clearSearchBoxText()
    {
        /* do not support here */
    }

    @Override
    public void hideActionButton()
    {
        /* do not support here */
    }

    @Override
    public void hideKeyboard()
    {
        /* do not support here */
    }

    @Override
    public void clearBackStack()
    {
        // Skipped once state is saved. Otherwise a null name with the inclusive flag pops every
        // back-stack entry at once.
        if (!mStateSaved)
        {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void addOnSearchQueryChangeListener(TextWatcher textWatcher)
    {
        /* do not support here */
    }

    @Override
    public void removeOnSearchQueryChangeListener(TextWatcher textWatcher)
    {
        /* do not support here */
    }

    @Override
    public boolean isActivationSkipped()
    {
        // Activation is never reported as skipped here.
        return false;
    }

    @Override
    public void goToSearchScreen()
    {
        /* do not support here */
    }

    @Override
    public void goToSearchScreen(Bundle bundle)
    {
        /* do not support here */
    }

    @Override
    public void showContactSearchResult(Bundle bundle)
    {
        /* do not support here */
    }

    @Override
    public void requestAuthentication()
    {
        /* do not support here */
    }

    @Override
    public void popBackStack()
    {
        if (!mStateSaved)
        {
            // Pops only the top entry, synchronously, under the same state-saved guard as
            // clearBackStack.
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void popBackStackToMyPlaces()
    {
        /* do not support here */
    }

    @Override
    public void goToHomeScreen()
    {
        /* do not support here */
    }

    @Override
    public void goToHomeScreen(Bundle bundle)
    {
        /* do not support here */
    }

    @Override
    public void searchEditTextRequestFocus()
    {
        /* do not support here */
    }

    @Override
    public void searchEditTextReleaseFocus()
    {
        /* do not support here */
    }

    @Override
    public void showMenuButton()
    {
        /* do not support here */
    }

    @Override
    public void showBackButton()
    {
        mActionBarIcon.setImageDrawable(mActionBarFlowDrawable);
        mActionBarIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void replaceFragment(final Fragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment's class name serves as both its back-stack name and its tag.
        fragmentTransaction.addToBackStack(getTagForFragment(fragment));
        fragmentTransaction.replace(R.id.content_frame, fragment, getTagForFragment(fragment));
        // Any arguments the caller set are replaced by a bundle holding only type TYPE_ADD. They
        // are set before commit, so they are in place before the fragment is attached.
        Bundle args = new Bundle();
        args.putInt("type", MapUpdateFragment.TYPE_ADD);
        fragment.setArguments(args);
        // commit only schedules the transaction, which runs later on the main thread.
        fragmentTransaction.commit();
    }

    private static String getTagForFragment(final Fragment fragment)
    {
        // Returns the fully qualified class name, so two fragments of the same class share a tag.
        return fragment.getClass().getName();
    }
}
