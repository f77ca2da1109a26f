/*
 * Shows a list of countries built from two parallel string-array resources, lets the user pick one
 * and returns the choice to the calling activity. The activity acts as the view of a presenter.
 * Row taps, the toolbar back icon and the system Back button are forwarded to the presenter, which
 * calls back selectLocale, ensureVisible, dismiss or goBack. The chosen Country is held in
 * mSelectedCountry: the adapter reads it to draw the check mark, and dismiss turns it into the
 * result Intent. A locale passed in the starting Intent is handed to the presenter as the entry to
 * preselect.
 */
package com.obsatro.mydrive.authentication.gui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.mydrive.authentication.gui.presenters.CountrySelectionContract;
import com.obsatro.mydrive.authentication.gui.presenters.CountrySelectionPresenter;
import com.obsatro.mydrive.tomtomservices.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity implements the Country Selection layout, allows the user to select their country of choice.
 */

public class CountrySelectionActivity extends ToolbarActivity implements CountrySelectionContract.ViewActions
{

    /**
     * Extra keys shared with callers: the locale is read from the starting Intent for
     * preselection, and both keys are written to the result Intent.
     */
    public static final String KEY_COUNTRY_LOCALE = "country_locale";
    public static final String KEY_COUNTRY_NAME = "country_name";
    private final Handler mHandler = new Handler();
    private ListView mCountries;
    /**
     * Set by a row tap or by a matching selectLocale. It stays null until one of these happens,
     * and while it is null dismiss returns no result.
     */
    private Country mSelectedCountry;
    private CountryAdapter mCountriesAdapter;

    private CountrySelectionContract.UserActions mPresenter;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.country_selection_layout);
        // mOnClick is an instance field, so it is already initialized when onCreate runs even
        // though it is declared at the end of the class.
        setupToolbar(R.drawable.btn_back, mOnClick, false);

        // The following part sets a title above the list
        final View headerView = findViewById(R.id.incl_selection_header);
        final TextView headerText = (TextView) headerView.findViewById(R.id.tv_item);
        headerText.setText(R.string.tt_mobile_countrylist_warning);

        mCountries = (ListView) findViewById(R.id.lv_selection);
        // Records the tapped row before notifying the presenter, so dismiss and getView see the
        // new choice.
        mCountries.setOnItemClickListener( (parent, view, position, id) -> {
            mSelectedCountry = mCountriesAdapter.getItem(position);
            mPresenter.countrySelected();
        });

        final String[] countryNames = getResources().getStringArray(R.array.tt_country_names_array);
        final String[] countryLocales = getResources().getStringArray(R.array.locales_array);

        // creates an list of complex data
        final List<Country> countries = new ArrayList<>();
        // Loops over the locale array and indexes the name array with the same i, so both
        // resources must be in the same order and the name array must be at least as long. The
        // index i becomes mPosition, which matches the row's adapter position.
        for (int i = 0; i < countryLocales.length; i++)
        {
            countries.add(
                new Country(
                    countryNames[i],
                    parseCodeFromLocale(countryLocales[i]),
                    countryLocales[i],
                    i));
        }

        mCountriesAdapter = new CountryAdapter(this, 0, countries);
        mCountries.setAdapter(mCountriesAdapter);

        String preselectLocale = null;
        if (getIntent().hasExtra(KEY_COUNTRY_LOCALE))
        {
            preselectLocale = getIntent().getStringExtra(KEY_COUNTRY_LOCALE);
        }
        // Created last because the presenter's view callbacks use mCountriesAdapter and
        // mCountries, which must already be set. When the extra is missing, null is passed as the
        // locale to preselect.
        mPresenter = new CountrySelectionPresenter(this, preselectLocale);
    }

// ==================================================================
//
//                          PART: Presenter Views
//
// ==================================================================

    private static String parseCodeFromLocale(String locale)
    {
        // e.g. "us_US" -> "US" so substract 3 first characters
        return locale.substring(3);
    }

    @Override
    public void selectLocale(String locale)
    {
        mSelectedCountry = mCountriesAdapter.findLocale(locale);
        if (mSelectedCountry != null)
        {
            // Posting defers the scroll to a later turn of the main thread's message queue, after
            // the current callback returns. mSelectedCountry is read when the runnable runs, not
            // when it is posted.
            mHandler.post( () -> mCountries.setSelection(mSelectedCountry.mPosition));
        }
    }

    @Override
    public void dismiss()
    {
        // With nothing selected no result is set, so the caller receives the default
        // RESULT_CANCELED with no data Intent.
        if (mSelectedCountry != null)
        {
            final Intent intent = new Intent();
            intent.putExtra(KEY_COUNTRY_NAME, mSelectedCountry.mName);
            intent.putExtra(KEY_COUNTRY_LOCALE, mSelectedCountry.mLocale);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void ensureVisible(String locale)
    {
        // Unlike selectLocale, this only scrolls to the row and leaves the current selection and
        // check mark unchanged.
        Country c = mCountriesAdapter.findLocale(locale);
        if (c != null)
        {
            mHandler.post( () -> mCountries.setSelection(c.mPosition));
        }
    }

    @Override
    public void goBack()
    {
        // Calls the superclass directly. Calling this.onBackPressed would route back to the
        // presenter and loop.
        super.onBackPressed();
    }

// ==================================================================
//
//                          PART: Same Handling as possible
//
// ==================================================================

    @Override
    public void onBackPressed()
    {
        // replaces the call to super to ensure the "Back" button treated here
        mPresenter.backPressed();
    }

// ==================================================================
//
//                          PART: Helper classes
//
// ==================================================================

    final static class Country
    {
        final String mName;
        final String mCode;
        final String mLocale;
        /**
         * Index of the row in the adapter, used both for scrolling and for deciding which row
         * shows the check mark.
         */
        final int mPosition;

        Country(final String name, final String code, final String locale, final int position)
        {
            mName = name;
            mCode = code;
            mLocale = locale;
            mPosition = position;
        }

        @Override
        public String toString()
        {
            return mName;
        }
    }

    private class CountryAdapter extends ArrayAdapter<Country>
    {
        public CountryAdapter(
            final Context context, final int resource, final List<Country> objects)
        {
            super(context, resource, objects);
        }

        /**
         * Returns the first item whose locale equals the argument, or null when none does. A null
         * argument also yields null, because equals is called on the item's locale.
         */
        public Country findLocale(String locale)
        {
            // linear search over the adapter items
            final int count = getCount();
            for (int i = 0; i < count; i++)
            {
                Country c = getItem(i);
                if (c.mLocale.equals(locale))
                {
                    return c;
                }
            }
            return null;
        }

        public class ViewHolder
        {
            public TextView text;
            public View checkbox;
        }

        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent)
        {
            View view = convertView;

            if (view == null)
            {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                // attachToRoot is false because the ListView attaches the returned row itself.
                view = layoutInflater.inflate(R.layout.list_control_no_icon_with_checkbox, parent, false);

                final ViewHolder holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.tv_item);
                holder.checkbox = view.findViewById(R.id.iv_checkbox);

                // The holder is cached in the tag so that recycled rows skip the findViewById
                // lookups.
                view.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            Country c = getItem(position);
            holder.text.setText(c.mName);

            // Compares adapter positions rather than Country objects. Only the row at the selected
            // position shows the check mark; every other row, recycled ones included, is reset to
            // GONE.
            if (mSelectedCountry != null && position == mSelectedCountry.mPosition)
            {
                holder.checkbox.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.checkbox.setVisibility(View.GONE);
            }

            return view;
        }
    }

// ==================================================================
//
//                          PART: UI stuff
//
// ==================================================================

    private final View.OnClickListener mOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            final int id = view.getId();
            if (id == R.id.iv_actionbar_icon)
            {
                // The toolbar back icon goes through the presenter, just like the system Back
                // button.
                mPresenter.backPressed();
            }
        }
    };
}
