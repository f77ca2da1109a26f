/*
 * Shows the device contacts in a list with a touchable index strip down the side. A loader fetches
 * the contacts in the background; while it runs the view switcher shows a spinner, and when it
 * finishes the adapter gets the rows and the strip is shown or hidden. The strip's child views and
 * mAlphabetFastScrollLetters hold the same symbols in the same order, 'A' to 'Z' plus '#', and '#'
 * moves to the top or the bottom depending on the first contact's name. Touching the strip maps
 * the finger's height to a symbol, jumps the list to the first matching contact and moves a fading
 * pin label beside the finger. Tapping a contact opens a follow-up screen through the hosting
 * ActionBarController.
 */
package com.obsatro.mydrive.gui.fragments.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.TTFragment;
import com.obsatro.mydrive.commons.contact.Contact;
import com.obsatro.mydrive.contacts.ContactsAsyncLoader;
import com.obsatro.mydrive.contacts.ContactsListAdapter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Gives functionality of contacts.
 */

@ParametersAreNonnullByDefault
public class ContactsFragment extends TTFragment implements LoaderManager.LoaderCallbacks<List<Contact>> {
    private static final String TAG = "Contacts";
    private static final int LOADER_ID = 1;

    /**
     * '#' stands for every contact whose name starts with an ASCII digit, both in the strip and in
     * the position lookup.
     */
    private static final char NUMERIC_SEARCH_SYMBOL = '#';
    private static final int PIN_ANIMATION_DURATION_MS = 200;
    /**
     * Converted to pixels in onCreateView and used to shift the pin label relative to the touch
     * point.
     */
    private static final int FINGER_TOUCH_CENTER_OFFSET_DP = 10;
    /**
     * Child positions inside mViewSwitcher: the list is child 0 and the loading spinner is child
     * 1.
     */
    private static final int LIST_INDEX = 0;
    private static final int SPINNER_INDEX = 1;

    /**
     * Symbols of the strip in the same order as its child views; scroll turns a touch height into
     * an index of this list, so every add or remove on the strip must be mirrored here.
     */
    private final ArrayList<String> mAlphabetFastScrollLetters = new ArrayList<>();
    /**
     * One params object is shared by every letter view; weight 1 makes the letters split the
     * strip's spare height evenly, which the equal-slice maths in scroll relies on.
     */
    private final TableLayout.LayoutParams mTextLayoutParams = new TableLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f);

    private ActionBarController mActionBarController;

    private LinearLayout mAlphabetFastScrollView;
    private LinearLayout mScrollPinIndicatorView;
    private TextView mScrollPinIndicatorTextView;
    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;
    private ListView mContactsListView;
    private ViewSwitcher mViewSwitcher;
    private ContactsListAdapter mContactsListAdapter;
    private TextView mNumericSymbolScrollTextView;
    /**
     * Fingertip offset in pixels, e.g. 10dp becomes 20px on a screen of density 2.
     */
    private float mFingerVerticalOffSet;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mFingerVerticalOffSet = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FINGER_TOUCH_CENTER_OFFSET_DP,
                getResources().getDisplayMetrics());

        View fragmentView = inflater.inflate(R.layout.contacts_fragment, container, false);
        mViewSwitcher = (ViewSwitcher) fragmentView.findViewById(R.id.vs_contacts_layout);
        mContactsListView = (ListView) fragmentView.findViewById(R.id.lv_contacts);
        View emptyView = fragmentView.findViewById(R.id.rl_empty_contacts_list_layout);
        // The ListView shows this view by itself whenever the adapter has no rows.
        mContactsListView.setEmptyView(emptyView);
        mContactsListAdapter = new ContactsListAdapter(getActivity());
        mContactsListView.setAdapter(mContactsListAdapter);
        mContactsListView.setOnItemClickListener(new OnContactClickListener());

        // Must run before the loader delivers data, because onLoadFinished moves the '#' view this
        // creates.
        createAlphabetFastScrollView(fragmentView);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        try {
            // The host activity must implement ActionBarController; a failed cast is rethrown with
            // a message naming the activity.
            mActionBarController = (ActionBarController) activity;
            mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_menu_contacts));
        } catch (ClassCastException cast_exception) {
            throw new ClassCastException(activity + " must implement ActionBarController");
        }

        // initLoader reuses an existing loader with this id, so a recreated view can receive the
        // last result instead of starting a new query.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(final int i, final Bundle bundle) {
        Loader load = null;
        // Only LOADER_ID is served and any other id yields null; the spinner is shown because a
        // new loader means a fresh load is starting.
        if (LOADER_ID == i) {
            mViewSwitcher.setDisplayedChild(SPINNER_INDEX);
            load = new ContactsAsyncLoader(getActivity().getApplicationContext());
        }
        return load;
    }

    @Override
    public void onLoadFinished(final Loader<List<Contact>> loader, final List<Contact> list) {
        if (LOADER_ID == loader.getId()) {
            // Switching back to the list child hides the spinner; an empty result hides the strip
            // entirely, since no symbol could lead anywhere.
            mViewSwitcher.setDisplayedChild(LIST_INDEX);
            mContactsListAdapter.setData(list);
            if (list.isEmpty()) {
                mAlphabetFastScrollView.setVisibility(View.GONE);
            } else {
                mAlphabetFastScrollView.setVisibility(View.VISIBLE);
                setNumericalFastScrollIndex(list);
            }
        }
    }

    /**
     * Keeps '#' at the end of the strip unless the first contact's name starts with a digit, in
     * which case '#' goes to the top. The view and its symbol are both removed before being
     * re-added, so repeated loads never duplicate them and the strip and
     * mAlphabetFastScrollLetters stay in step. A contact with no display name counts as not
     * starting with a digit.
     */
    private void setNumericalFastScrollIndex(final List<Contact> list) {
        if (!list.isEmpty() && null != mAlphabetFastScrollView) {
            Contact firstContact = list.get(0);
            String displayName = firstContact.getDisplayName().or("");
            String numericCharacter = Character.toString(NUMERIC_SEARCH_SYMBOL);

            if (startsWithDigit(displayName)) {
                mAlphabetFastScrollView.removeView(mNumericSymbolScrollTextView);
                mAlphabetFastScrollLetters.remove(numericCharacter);
                mAlphabetFastScrollView.addView(mNumericSymbolScrollTextView, 0);
                mAlphabetFastScrollLetters.add(0, numericCharacter);
            } else {
                mAlphabetFastScrollView.removeView(mNumericSymbolScrollTextView);
                mAlphabetFastScrollLetters.remove(numericCharacter);
                mAlphabetFastScrollView.addView(mNumericSymbolScrollTextView);
                mAlphabetFastScrollLetters.add(numericCharacter);
            }
        }
    }

    /**
     * True only when the first char is ASCII '0' to '9'; an empty string gives false.
     */
    private static boolean startsWithDigit(final String text) {
        boolean startsWithDigit = false;
        if (!text.isEmpty()) {
            char contactInitialLetter = text.charAt(0);
            if (contactInitialLetter >= '0' && contactInitialLetter <= '9') {
                startsWithDigit = true;
            }
        }
        return startsWithDigit;
    }

    @Override
    public void onLoaderReset(final Loader<List<Contact>> loader) {
        // Drops the adapter's rows so the list no longer shows data from the reset loader.
        mContactsListAdapter.setData(Collections.<Contact>emptyList());
    }

    /**
     * Builds the 27 index views, 'A' to 'Z' then '#', clearing the symbol list first so a
     * recreated view does not append a second set. It also prepares the pin label and its 200 ms
     * fades; setFillAfter keeps the pin at its final alpha after each fade ends.
     */
    private void createAlphabetFastScrollView(final View root) {
        mAlphabetFastScrollView = (LinearLayout) root.findViewById(R.id.ll_alphabetical_fast_scroll_index);
        mAlphabetFastScrollView.setOnTouchListener(mAlphabetIndexClickListener);

        mAlphabetFastScrollLetters.clear();

        for (char c = 'A'; c <= 'Z'; c++) {
            addCharacterToFastScrollIndex(c, mAlphabetFastScrollView);
        }

        mNumericSymbolScrollTextView = addCharacterToFastScrollIndex(NUMERIC_SEARCH_SYMBOL, mAlphabetFastScrollView);

        mScrollPinIndicatorView = (LinearLayout) root.findViewById(R.id.ll_letter_selection_indicator);
        mScrollPinIndicatorTextView = (TextView) root.findViewById(R.id.tv_letter_selection_indicator);

        mFadeInAnimation = new AlphaAnimation(0f, 1f);
        mFadeInAnimation.setDuration(PIN_ANIMATION_DURATION_MS);
        mFadeInAnimation.setFillAfter(true);

        mFadeOutAnimation = new AlphaAnimation(1f, 0f);
        mFadeOutAnimation.setDuration(PIN_ANIMATION_DURATION_MS);
        mFadeOutAnimation.setFillAfter(true);
    }

    /**
     * Inflates one letter view, appends it to the strip and its symbol to
     * mAlphabetFastScrollLetters, and returns the view so the '#' entry can be moved later.
     */
    private TextView addCharacterToFastScrollIndex(final char character, final LinearLayout fastScrollView) {

        String letter = Character.toString(character);

        TextView letterTextView = (TextView) View.inflate(getContext(), R.layout.index_letter, null);
        letterTextView.setLayoutParams(mTextLayoutParams);
        letterTextView.setText(letter);
        fastScrollView.addView(letterTextView);

        mAlphabetFastScrollLetters.add(letter);

        return letterTextView;
    }

    /**
     * Maps a touch height to a symbol by splitting the strip into equal slices. With a 540px
     * strip, 27 symbols and posY 90: 90/540*27 - 1 = 3.5, and ceil gives 4, which is 'E' when '#'
     * is last. Touches above the strip give negatives and are clamped to 0, and the bottom edge is
     * clamped to the last index.
     */
    private void scroll(final float posY) {
        int numberOfLetters = mAlphabetFastScrollLetters.size();
        int letterPosition = (int) Math.ceil((posY / mAlphabetFastScrollView.getHeight()) * numberOfLetters - 1);

        if (0 > letterPosition) {
            letterPosition = 0;
        } else if (letterPosition >= numberOfLetters) {
            letterPosition = numberOfLetters - 1;
        }
        mContactsListView.setSelection(getFirstContactPosition(letterPosition));

        // The pin is offset from the finger by half its height minus the fingertip offset, and is
        // never placed higher than a touch at y 0 would put it. E.g. pin 60px and fingertip 20px
        // give an offset of 10, so posY 50 puts the pin at 40 and posY -30 is held at -10.
        float pinCenterOffSet = (mScrollPinIndicatorView.getHeight() / 2.0f) - mFingerVerticalOffSet;
        float position = posY - pinCenterOffSet;
        mScrollPinIndicatorView.setY(position < -pinCenterOffSet ? -pinCenterOffSet : position);
        mScrollPinIndicatorTextView.setText(mAlphabetFastScrollLetters.get(letterPosition));
    }

    /**
     * Returns the list row to jump to for the chosen symbol by scanning the adapter from the top.
     * A name's initial is its first char, upper-cased and NFD-normalized so an accented 'É'
     * compares as 'E'; digit initials become '#'. Rows with no display name are skipped.
     */
    private int getFirstContactPosition(final int letterPosition) {
        String indexLetter = mAlphabetFastScrollLetters.get(letterPosition);
        char indexCharacter = indexLetter.toUpperCase().charAt(0);
        int firstContactPosition = 0;

        final int contactsSize = mContactsListAdapter.getCount();
        int positionIterator = 0;

        while (positionIterator < contactsSize) {
            Contact currentContact = mContactsListAdapter.getItem(positionIterator);
            String displayName = currentContact.getDisplayName().or("");
            if (!displayName.isEmpty()) {
                char contactInitialLetter;
                if (startsWithDigit(displayName)) {
                    contactInitialLetter = '#';
                } else {
                    contactInitialLetter = Normalizer.normalize(displayName.substring(0, 1).toUpperCase(),
                            Normalizer.Form.NFD).charAt(0);
                }

                // For '#' the first row with a digit initial is chosen; if there is none the
                // result stays 0.
                if (indexCharacter == NUMERIC_SEARCH_SYMBOL) {
                    if (contactInitialLetter == NUMERIC_SEARCH_SYMBOL) {
                        firstContactPosition = positionIterator;
                        break;
                    }
                } else if (contactInitialLetter < indexCharacter) {
                    firstContactPosition = positionIterator;
                } else if (contactInitialLetter >= indexCharacter) {
                    firstContactPosition = positionIterator;
                    break;
                }
            }
            positionIterator++;
        }
        return firstContactPosition;
    }

    /**
     * Picks the follow-up screen by the row's view type: type 2 passes the contact, keyed by its
     * class's simple name, to ContactMultipleFragment; any type other than 1 or 2 does nothing.
     */
    private class OnContactClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            Contact currentContact = mContactsListAdapter.getItem(position);
            int contactType = mContactsListAdapter.getItemViewType(position);

            if (contactType == 1) { //show search indicator to go to home screen
                NKWRequestIndicatorFragment nkwRequestFragment = NKWRequestIndicatorFragment.newInstance(currentContact);
                mActionBarController.replaceFragment(nkwRequestFragment);
            } else if (contactType == 2) {
                //show contact multiple fragment
                Bundle args = new Bundle();
                args.putParcelable(Contact.class.getSimpleName(), currentContact);
                ContactMultipleFragment contactMultipleFragment = new ContactMultipleFragment();
                contactMultipleFragment.setArguments(args);
                mActionBarController.replaceFragment(contactMultipleFragment);
            }
        }
    }

    private final View.OnTouchListener mAlphabetIndexClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int actionMasked = event.getActionMasked();
            boolean touchEventHandled = true;

            switch (actionMasked) {
                // ACTION_DOWN has no break: after starting the fade-in it falls through, so the
                // first touch scrolls too.
                case MotionEvent.ACTION_DOWN:
                    mScrollPinIndicatorView.startAnimation(mFadeInAnimation);
                case MotionEvent.ACTION_MOVE:
                    float letterY = event.getY();
                    // Only touches at or above the strip's bottom edge scroll; negative heights
                    // still pass and are clamped inside scroll.
                    if (letterY <= mAlphabetFastScrollView.getHeight()) {
                        scroll(letterY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mScrollPinIndicatorView.startAnimation(mFadeOutAnimation);
                    break;
                // Any other action is reported as unhandled.
                default:
                    touchEventHandled = false;
            }
            return touchEventHandled;
        }
    };
}
