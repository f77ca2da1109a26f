/*
 * Shows the state names from a string array resource as a single-choice list and returns the
 * chosen name to the caller. Row taps and back presses go to the StateSelectionPresenter, which
 * answers through selectState, dismiss or goBack. dismiss sets the name as the result only when a
 * state is selected. The selected State is shared with the inner adapter, which marks its row with
 * a checkbox by matching positions.
 */
package com.obsatro.mydrive.authentication.gui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.mydrive.authentication.gui.presenters.StateSelectionContract;
import com.obsatro.mydrive.authentication.gui.presenters.StateSelectionPresenter;
import com.obsatro.mydrive.tomtomservices.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity provides the possibility to select a state from the list.
 * <p>
 * When dismissed with a selected state, the state name is returned as the result.
 * </p>
 */
public class StateSelectionActivity extends AppCompatActivity implements StateSelectionContract.ViewActions {
    /**
     * The current selection; its mPosition decides which row shows the checkbox, and dismiss
     * returns it only when it is non-null.
     */
    private State mSelectedState;

    static final String KEY_COUNTRY_NAME = "country_name";

    /**
     * Result extra key holding the chosen state's name.
     */
    static final String KEY_STATE_NAME = "state_name";

    private StateAdapter mStatesAdapter;

    /**
     * The toolbar back icon goes through the presenter, the same as the hardware back key.
     */
    private final View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.iv_actionbar_icon) {
                mPresenter.backPressed();
            }
        }
    };

    private StateSelectionContract.UserActions mPresenter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.state_selection_layout);

        // Builds the action bar by hand, inflating a back icon and the state-list title into the
        // toolbar.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        final View customActionBar =
                LayoutInflater.from(this).inflate(R.layout.simple_actionbar_layout, toolbar, false);
        final ImageView actionBarIcon = customActionBar.findViewById(R.id.iv_actionbar_icon);
        actionBarIcon.setOnClickListener(mOnClick);
        actionBarIcon.setImageResource(R.drawable.btn_back);
        final TextView actionBarTitle = customActionBar.findViewById(R.id.tv_actionbar_title);
        actionBarTitle.setText(getResources().getText(R.string.tt_mobile_title_statelist));
        toolbar.addView(customActionBar);


        final View statesHeader = findViewById(R.id.incl_selection_header);
        final TextView selectCountryHeader = statesHeader.findViewById(R.id.tv_item);
        selectCountryHeader.setText(R.string.tt_mobile_statelist_warning);

        final ListView statesListView = findViewById(R.id.lv_selection);

        // The tapped item becomes the selection immediately, and then the presenter is told its
        // name.
        statesListView.setOnItemClickListener((parent, view, position, id) -> {
            mSelectedState = mStatesAdapter.getItem(position);
            mPresenter.stateSelected(mSelectedState.mName);
        });


        // Each state's position is its index in the string array, which matches its adapter
        // position because states are added in order; for example, the third name gets position 2.
        final String[] stateNames = getResources().getStringArray(R.array.tt_states_array);
        final List<State> states = new ArrayList<>();
        for (int i = 0; i < stateNames.length; i++) {
            states.add(new State(stateNames[i], i));
        }
        // Resource id 0 is never used, because getView inflates its own row layout.
        mStatesAdapter = new StateAdapter(this, 0, states);

        statesListView.setAdapter(mStatesAdapter);

        mPresenter = new StateSelectionPresenter(this);
    }

    @Override
    public void selectState(final String state) {
        // Looked up by exact name; a name that is not in the list sets the selection to null.
        mSelectedState = mStatesAdapter.findState(state);
    }

    @Override
    public void dismiss() {
        // Without a selection the activity finishes without setting a result.
        if (mSelectedState != null) {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(KEY_STATE_NAME, mSelectedState.mName);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    public void goBack() {
        // Calls the framework's back handling directly, bypassing the override below, which would
        // route back to the presenter again.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        mPresenter.backPressed();
    }

    private class StateAdapter extends ArrayAdapter<State> {

        public StateAdapter(@NonNull final Context context, final int resource,
                            @NonNull final List<State> objects) {
            super(context, resource, objects);
        }

        /**
         * Linear scan in which the first exact name match wins; returns null if no name matches.
         */
        public State findState(final String state) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).mName.equals(state)) {
                    return getItem(i);
                }
            }
            return null;
        }

        @NonNull
        @Override
        public View getView(final int position, final View convertView,
                            @NonNull final ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in their tag, so child views are looked up
            // only once per inflated row.
            View stateView = convertView;
            if (stateView == null) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                stateView = inflater.inflate(R.layout.list_control_no_icon_with_checkbox, parent,
                        false);
                final ViewHolder holder = new ViewHolder();
                holder.text = stateView.findViewById(R.id.tv_item);
                holder.checkbox = stateView.findViewById(R.id.iv_checkbox);

                stateView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) stateView.getTag();

            holder.text.setText(getItem(position).mName);
            // Visibility is set in both branches because a recycled row keeps its previous state;
            // for example, with position 2 selected, only the row at position 2 shows the
            // checkbox.
            if (mSelectedState != null && position == mSelectedState.mPosition) {
                holder.checkbox.setVisibility(View.VISIBLE);
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }
            return stateView;
        }

        public class ViewHolder {
            public TextView text;

            public View checkbox;
        }
    }

    public static final class State {
        public final String mName;

        public final int mPosition;

        public State(final String name, final int position) {
            this.mName = name;
            this.mPosition = position;
        }

        @Override
        public boolean equals(final Object o) {
            // Equality compares names only; position is ignored.
            return o instanceof State && ((State) o).mName.equals(mName);
        }

        @Override
        public int hashCode() {
            int hash = 1;
            hash += mPosition * 17;
            hash += mName.hashCode() * 31;
            return hash;
        }
    }
}
