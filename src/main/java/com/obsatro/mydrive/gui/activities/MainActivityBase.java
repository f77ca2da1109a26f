/*
 * Runs every MyDrive screen inside one activity by swapping fragments in content_frame above a map
 * fragment that is added once and never put on the back stack. Each replaceFragment call pushes a
 * back stack entry named after the fragment class and shows the back button; popping the last
 * entry, or clearing the stack, brings back the menu button and an empty title. The drawer is a
 * plain list whose visibility is toggled, and its entries are built in onCreate in the same order
 * the adapter shows them. The presenter follows the activity's resume, pause and destroy, and
 * IdxService is bound only between onResume and onPause to count map updates for the drawer badge.
 */
package com.obsatro.mydrive.gui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateBinder;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.commons.imported.ImportedLocationBundle;
import com.obsatro.mydrive.customtabs.CustomTabsFallback;
import com.obsatro.mydrive.gui.drawer.DrawerAdapter;
import com.obsatro.mydrive.gui.drawer.DrawerMenuEntry;
import com.obsatro.mydrive.gui.fragments.ImportedLocationProgressIndicatorFragment;
import com.obsatro.mydrive.gui.fragments.SettingsFragment;
import com.obsatro.mydrive.gui.fragments.about.AboutThisAppFragment;
import com.obsatro.mydrive.gui.fragments.contacts.ContactsFragment;
import com.obsatro.mydrive.gui.fragments.favorites.FavoritesFragment;
import com.obsatro.mydrive.gui.fragments.home.StatusFragment;
import com.obsatro.mydrive.gui.fragments.mapupdate.MapUpdateFragment;
import com.obsatro.mydrive.gui.fragmentswitcher.FragmentSwitchLogic;
import com.obsatro.mydrive.gui.fragmentswitcher.FragmentSwitchable;
import com.obsatro.mydrive.gui.presenters.MainActivityContract;
import com.obsatro.mydrive.gui.presenters.MainActivityPresenter;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.ttservices.TTServicesFragment;
import com.obsatro.mydrive.trafficviewer.gui.LocationServicesFragment;
import com.obsatro.mydrive.trafficviewer.gui.MapFragment;
import com.obsatro.mydrive.trafficviewer.gui.SearchResultsFragment;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Host of the MyDrive screens: the action bar with its menu or back button, title or search box; the drawer menu;
 * the route planner; and the fragments in content_frame, the map being the home screen under the back stack.
 */
@Log(tag = "MainActivity")
public class MainActivityBase extends AppCompatActivity implements ActionBarController, FragmentSwitchable,
        NavCloudHelper.Callback, MainActivityContract.ViewActions {

    /**
     * Tag of the map fragment added in onCreate; goToHomeScreen finds the map by it, and because
     * the map is never on the back stack it is what remains in content_frame once the stack is
     * empty.
     */
    private static final String HOME_TAG = "home";

    private MainActivityPresenter mPresenter;
    private FragmentSwitchLogic mFragmentSwitchLogic;
    /**
     * Indexed by the drawer list position in the click listener, so its order must match what the
     * adapter shows; mIdxConnection also writes badge counts into these entries.
     */
    private DrawerMenuEntry[] mDrawerEntries;
    private ListView mDrawerList;
    private ImageView mActionIcon;
    private TextView mTitle;
    private EditText mSearchBox;
    private View mSearchClearButton;
    private View mSeparator;
    private View mRoutePlanner;
    private TextView mRouteOrigin;
    private TextView mRouteDestination;

    /**
     * The click lambdas below read mPresenter when clicked rather than when created, so assigning
     * it after the listeners are set is enough.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mActionIcon = (ImageView) findViewById(R.id.iv_actionbar_icon);
        mTitle = (TextView) findViewById(R.id.tv_actionbar_title);
        mSearchBox = (EditText) findViewById(R.id.et_search_box);
        mSearchClearButton = findViewById(R.id.ib_search_box_clear);
        mSeparator = findViewById(R.id.v_actionbar_separator_line);
        mRoutePlanner = findViewById(R.id.ll_route_planner);
        mRouteOrigin = (TextView) findViewById(R.id.tv_route_planner_origin);
        mRouteDestination = (TextView) findViewById(R.id.tv_route_planner_destination);
        mDrawerList = (ListView) findViewById(R.id.lv_drawer);

        mSearchClearButton.setOnClickListener(v -> clearSearchBoxText());
        // on the map, the home screen, the title opens the search
        mTitle.setOnClickListener(v -> {
            // An empty back stack means the map is the shown screen, since every other screen is
            // pushed by replaceFragment.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                goToSearchScreen();
            }
        });
        findViewById(R.id.ib_route_planner_close).setOnClickListener(v -> mPresenter.hideRoutePlanner());
        findViewById(R.id.btn_route_planner_plan).setOnClickListener(v -> mPresenter.planRoute());
        findViewById(R.id.btn_route_planner_current_location).setOnClickListener(v -> mPresenter.clickOnCurrentLocation());

        mFragmentSwitchLogic = new FragmentSwitchLogic(this, this);
        // The first two entries have no fragment class; onDrawerEntryClicked switches on mAction,
        // and only the ACTION_REPLACE_FRAGMENT entries carry the class that is shown.
        mDrawerEntries = new DrawerMenuEntry[]{
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_HIDE_DRAWER, R.drawable.ic_menu_map,
                        getString(R.string.tt_mobile_title_trafficviewer)),
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_SHOW_ROUTE_PLANNER, R.drawable.ic_plan_route,
                        getString(R.string.tt_mobile_menu_route_planner)),
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_home,
                        getString(R.string.tt_mobile_title_home), StatusFragment.class),
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_list_fav,
                        getString(R.string.tt_mobile_menu_myplaces), FavoritesFragment.class),
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_nocontact_list,
                        getString(R.string.tt_mobile_menu_contacts), ContactsFragment.class),
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_mapupdate,
                        getString(R.string.tt_mobile_menu_map_update), MapUpdateFragment.class),
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_login,
                        getString(R.string.tt_mobile_menu_login), TTServicesFragment.class),
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_settings,
                        getString(R.string.tt_mobile_title_settings), SettingsFragment.class),
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_REPLACE_FRAGMENT, R.drawable.ic_menu_about,
                        getString(R.string.tt_mobile_menu_about), AboutThisAppFragment.class),
                new DrawerMenuEntry(DrawerMenuEntry.ACTION_OPEN_URL, R.drawable.ic_menu_help,
                        getString(R.string.tt_mobile_nissan_connect_tscs))
        };
        mDrawerList.setAdapter(new DrawerAdapter(this, R.layout.drawer_list_item, mDrawerEntries));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                onDrawerEntryClicked(mDrawerEntries[position]);
            }
        });

        mPresenter = new MainActivityPresenter(this, this);
        showMenuButton();
        showTitle();

        // Only on a fresh start: on re-creation the fragment manager restores the map and the back
        // stack itself, so adding the map again would put a second one in content_frame, and the
        // start intent would be handled twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new MapFragment(), HOME_TAG).commit();
            handleStartIntent(getIntent());
        }
    }

    /**
     * A missing coordinate extra becomes null rather than 0, so the import flow can tell no
     * coordinate from 0.0; for example only center_location_lat = 52.3 gives latitude 52.3 and
     * longitude null.
     */
    private void handleStartIntent(final Intent intent) {
        if (intent.getBooleanExtra("import_location_flow", false)) {
            final Double latitude = intent.hasExtra("center_location_lat")
                    ? intent.getDoubleExtra("center_location_lat", 0) : null;
            final Double longitude = intent.hasExtra("center_location_lon")
                    ? intent.getDoubleExtra("center_location_lon", 0) : null;
            replaceFragment(ImportedLocationProgressIndicatorFragment.newInstance(new ImportedLocationBundle(
                    latitude, longitude, intent.getStringExtra("search"), intent.getStringExtra("center_location_label"))));
        } else if ("MapUpdate".equals(intent.getStringExtra("StartFromNotification"))) {
            // This route goes through FragmentSwitchLogic, which calls back into doReplaceFragment
            // rather than replacing the fragment directly here.
            mFragmentSwitchLogic.onReplaceFragment(MapUpdateFragment.class);
        }
    }

    /**
     * The drawer is closed before any action, so the chosen screen is not covered by the list.
     */
    private void onDrawerEntryClicked(final DrawerMenuEntry entry) {
        setDrawerOpen(false);
        switch (entry.mAction) {
            case DrawerMenuEntry.ACTION_REPLACE_FRAGMENT:
                mFragmentSwitchLogic.onReplaceFragment(entry.mFragmentClass);
                break;
            case DrawerMenuEntry.ACTION_SHOW_ROUTE_PLANNER:
                // Clearing to the map first makes the route planner appear over the home screen,
                // not over whatever fragment was shown.
                goToHomeScreen();
                mPresenter.showRoutePlanner();
                break;
            case DrawerMenuEntry.ACTION_OPEN_URL:
                // Always opens the terms page with a plain ACTION_VIEW intent through the
                // fallback, not in a custom tab; the page url is formatted with the locale string
                // from resources.
                new CustomTabsFallback().openUri(this, Uri.parse(getString(R.string.tt_mobile_tscs_page_url,
                        getString(R.string.tt_mobile_language_locale))));
                break;
            default:
                // Reached by ACTION_HIDE_DRAWER, the map entry, and any action not listed above.
                goToHomeScreen();
                break;
        }
    }

    /**
     * Open or closed is nothing but the list's visibility; there is no separate drawer state to
     * keep in step.
     */
    private boolean isDrawerOpen() {
        return mDrawerList.getVisibility() == View.VISIBLE;
    }

    private void setDrawerOpen(final boolean open) {
        if (open) {
            // Refreshing the adapter on open shows the latest badge counts written by
            // mIdxConnection.
            hideKeyboard();
            ((DrawerAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
        }
        mDrawerList.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.resume();
        // Bound on every resume and unbound on every pause, so each return to the screen recounts
        // the map updates.
        bindService(new Intent(this, IdxService.class), mIdxConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        unbindService(mIdxConnection);
        mPresenter.pause();
        super.onPause();
    }

    /** Counts the car's map updates for the map update entry's badge. */
    private final ServiceConnection mIdxConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Counts installed packages in state kUpdateAvailable; for example three packages with
            // two updatable give a badge of 2. The binder is cast to MapUpdateBinder, so
            // IdxService must return that type.
            int updates = 0;
            for (InstalledPackage installedPackage : ((MapUpdateBinder) service).getInstalledPackages()) {
                if (installedPackage.getState() == InstalledPackage.PackageState.kUpdateAvailable) {
                    updates++;
                }
            }
            // Only entries whose fragment class is MapUpdateFragment get the count; entries
            // without a class never match.
            for (DrawerMenuEntry entry : mDrawerEntries) {
                if (entry.mFragmentClass == MapUpdateFragment.class) {
                    entry.mBadgeItemCount = updates;
                }
            }
            ((DrawerAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
        }

        // Nothing is reset here, so the badge keeps its last count after the service goes away.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    @Override
    protected void onDestroy() {
        mPresenter.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The open drawer takes the back press first, then the shown fragment, and only then the
        // back stack.
        if (isDrawerOpen()) {
            setDrawerOpen(false);
        } else if (!onBackPressedFragmentCall(false)) {
            popBackStack();
        }
    }

    /** Asks the shown fragment first, as it may go back elsewhere than the back stack says. */
    private boolean onBackPressedFragmentCall(final boolean isActionBarPressed) {
        // With an empty back stack this is the map fragment.
        final Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof OnBackEventListener) {
            final OnBackEventListener listener = (OnBackEventListener) shown;
            // Hardware back and the action bar back button reach different fragment callbacks;
            // true from either means the fragment handled it and nothing is popped.
            return isActionBarPressed ? listener.onActionBarBackPressed() : listener.onBackPressed();
        }
        return false;
    }

    @Override
    public void popBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            hideKeyboard();
            // Popped immediately so the count checked next already reflects the pop, e.g. one
            // entry gives 0 and the home screen look is restored.
            getSupportFragmentManager().popBackStackImmediate();
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                showMenuButton();
                exitFromSearchMode();
                // the map sets no title
                setTitle("");
            }
        } else {
            // With nothing on the stack the map is shown, so back leaves the app.
            finish();
        }
    }

    // FragmentSwitchable

    @Override
    public void doReplaceFragment(final Fragment fragment) {
        // FragmentSwitchLogic was given this activity as its FragmentSwitchable, so its switches
        // end up in replaceFragment.
        replaceFragment(fragment);
    }

    // ActionBarController

    @Override
    public void showTitle() {
        mTitle.setVisibility(View.VISIBLE);
        mSearchBox.setVisibility(View.GONE);
        mSearchClearButton.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(final String title2show) {
        mTitle.setText(title2show);
        // Showing the title hides the search box and its clear button, so setting a title also
        // ends the search look.
        showTitle();
    }

    @Override
    public void showSearchBox() {
        mTitle.setVisibility(View.GONE);
        mSearchBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearSearchBoxText() {
        mSearchBox.setText("");
    }

    @Override
    public void showSearchBoxClearButton(final boolean show) {
        mSearchClearButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void searchEditTextRequestFocus() {
        mSearchBox.requestFocus();
    }

    @Override
    public void searchEditTextReleaseFocus() {
        mSearchBox.clearFocus();
    }

    @Override
    public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search box's window token, which is this activity's window.
        imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
    }

    @Override
    public void addOnSearchQueryChangeListener(final TextWatcher textWatcher) {
        mSearchBox.addTextChangedListener(textWatcher);
    }

    @Override
    public void removeOnSearchQueryChangeListener(final TextWatcher textWatcher) {
        mSearchBox.removeTextChangedListener(textWatcher);
    }

    @Override
    public void replaceFragment(final Fragment newFragment) {
        hideKeyboard();
        showBackButton();
        // Each entry is named by the fragment's class name; popBackStackToMyPlaces relies on this
        // to find the FavoritesFragment entry.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, newFragment)
                .addToBackStack(newFragment.getClass().getName())
                .commit();
    }

    @Override
    public void showMenuButton() {
        mActionIcon.setVisibility(View.VISIBLE);
        mActionIcon.setImageResource(R.drawable.ic_drawer);
        mActionIcon.setContentDescription(getString(R.string.tt_mobile_menu));
        // The same icon toggles the drawer, its listener replacing the back action set by
        // showBackButton.
        mActionIcon.setOnClickListener(v -> setDrawerOpen(!isDrawerOpen()));
    }

    @Override
    public void showBackButton() {
        mActionIcon.setVisibility(View.VISIBLE);
        mActionIcon.setImageResource(R.drawable.btn_back);
        mActionIcon.setContentDescription(getString(R.string.tt_mobile_back));
        // Unlike onBackPressed, the open drawer is not checked here, and the fragment is told the
        // action bar button was used.
        mActionIcon.setOnClickListener(v -> {
            if (!onBackPressedFragmentCall(true)) {
                popBackStack();
            }
        });
    }

    @Override
    public void showSeparator(final boolean show) {
        mSeparator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the map stays, as it was
        // added outside the back stack.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showMenuButton();
        setTitle("");
    }

    @Override
    public void popBackStackToMyPlaces() {
        // Pops the entries above the FavoritesFragment one and, with flag 0, keeps it; with no
        // such entry nothing is popped.
        getSupportFragmentManager().popBackStackImmediate(FavoritesFragment.class.getName(), 0);
    }

    @Override
    public void hideActionButton() {
        // Unlike GONE, INVISIBLE keeps the icon's layout space, so the title does not move.
        mActionIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showSearchResult(final Bundle bundle) {
        exitFromSearchMode();
        goToHomeScreen(bundle);
    }

    @Override
    public void showContactSearchResult(final Bundle bundle) {
        exitFromSearchMode();
        // Same path as showSearchResult: leave search mode, then return to the map with the result
        // bundle.
        goToHomeScreen(bundle);
    }

    @Override
    public void exitFromSearchMode() {
        hideKeyboard();
        searchEditTextReleaseFocus();
        clearSearchBoxText();
        showTitle();
    }

    @Override
    public boolean isActivationSkipped() {
        // Always false in this activity.
        return false;
    }

    @Override
    public void requestAuthentication() {
        mPresenter.requestAuthentication();
    }

    @Override
    public void goToSearchScreen() {
        goToSearchScreen(new Bundle());
    }

    @Override
    public void goToSearchScreen(final Bundle bundle) {
        final SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment);
        showSearchBox();
        // The phrase is read from the same bundle the fragment gets as arguments.
        final String phrase = bundle.getString("search_bar_phrase");
        if (phrase != null) {
            // Posted, so the text is set on a later pass of the main loop, after the transaction
            // committed by replaceFragment has been queued.
            mSearchBox.post(() -> mSearchBox.setText(phrase));
        }
    }

    @Override
    public void goToHomeScreen() {
        goToHomeScreen(null);
    }

    @Override
    public void goToHomeScreen(final Bundle bundle) {
        // Clearing the back stack first leaves the map as the shown fragment.
        clearBackStack();
        final MapFragment home = (MapFragment) getSupportFragmentManager().findFragmentByTag(HOME_TAG);
        if (home != null && bundle != null) {
            // A resumed map moves its marker at once; otherwise the bundle is merged into its
            // arguments for it to read later.
            if (home.isResumed()) {
                home.resetMarker(bundle);
            } else {
                home.getArguments().putAll(bundle);
            }
        }
    }

    // MainActivityContract.ViewActions

    @Override
    public void showWaitingForLocationToast() {
        Toast.makeText(this, R.string.tt_mobile_location_waiting, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void getLocationAccessFromUser() {
        // The tag check keeps a second location dialog from being shown while one is already
        // showing.
        if (getSupportFragmentManager().findFragmentByTag(LocationServicesFragment.class.getName()) == null) {
            new LocationServicesFragment().show(getSupportFragmentManager(), LocationServicesFragment.class.getName());
        }
    }

    @Override
    public void clearDestination() {
        mRouteDestination.setText("");
    }

    @Override
    public void goBackOutOfApplication() {
        finish();
    }

    @Override
    public void goBackToMap() {
        goToHomeScreen();
    }

    @Override
    public void showIDXMismatchErrorScreen() {
        // Starts ErrorActivity on top of this one without finishing it.
        final Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra(ErrorActivity.EErrorBundleKey, ErrorActivity.ErrorViewType.IDX_PROTOCOL_MISMATCH);
        startActivity(intent);
    }

    @Override
    public void fillRoutePlannerOriginTextView(final String name) {
        mRouteOrigin.setText(name);
    }

    @Override
    public void fillRoutePlannerDestinationTextView(final String name) {
        mRouteDestination.setText(name);
    }

    @Override
    public void showRoutePlanner() {
        mRoutePlanner.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRoutePlanner() {
        mRoutePlanner.setVisibility(View.GONE);
    }

    // NavCloudHelper.Callback

    @Override
    public void onNavCloudConsentAccepted() {
        goToHomeScreen();
    }

    @Override
    public void onNavCloudLoginFailedConnectionError() {
        // A connection error only shows a toast; the user stays on the current screen.
        Toast.makeText(this, R.string.tt_mobile_error16, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNavCloudLoginFailedInvalidCredentials() {
        Logger.d("NavCloud login failed: invalid credentials");
        // Invalid credentials send the user back through the presenter's authentication request.
        requestAuthentication();
    }
}
