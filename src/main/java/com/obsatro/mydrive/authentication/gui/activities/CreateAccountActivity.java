/*
 * Runs the account-creation form as the view of a presenter. Text watchers, focus listeners and
 * click listeners forward each edit and tap to mUserActions. The presenter calls back to show
 * errors, enable the create button, switch between the form and a progress view, or open the
 * country and state pickers. Those pickers are started for a result, and their answers come back
 * through onActivityResult into the presenter. An account name, password and type may arrive in
 * the starting Intent; they are pushed into the fields before saved state is restored. The
 * presenter ends the flow through returnResult, which hands the credentials back to the caller and
 * finishes.
 */
package com.obsatro.mydrive.authentication.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.authentication.gui.AlertDialogFragment;
import com.obsatro.mydrive.authentication.gui.presenters.CreateAccountContract;
import com.obsatro.mydrive.authentication.gui.presenters.CreateAccountPresenter;
import com.obsatro.mydrive.authentication.gui.presenters.LoginContract;
import com.obsatro.mydrive.tomtomservices.R;

import nl.sylevia.commons.ui.EditTextWithErrorBackground;

/**
 * This activity allows user to create an account.
 */
public class CreateAccountActivity extends ToolbarActivity implements CreateAccountContract.ViewActions
{
    /**
     * Request codes that let onActivityResult tell the two picker results apart.
     */
    private static final int REQUEST_SELECT_COUNTRY = 1;
    private static final int REQUEST_SELECT_STATE = 2;

    private EditTextWithErrorBackground mEmail;
    private EditTextWithErrorBackground mPassword;
    private TextView mSelectedCountryName;
    private View mSelectedState;
    private TextView mSelectedStateName;
    private CheckBox mKeepInformedCheckBox;
    private ImageButton mClearEmailButton;
    private ImageButton mClearPasswordButton;
    private Button mCreateButton;

    /**
     * Assigned near the end of onCreate. The listeners and lifecycle callbacks below all
     * dereference it.
     */
    @NonNull
    private CreateAccountContract.UserActions mUserActions;
    private View mCreateAccountEntryViewGroup;
    private View mCreatingProgressViewGroup;

    private InputMethodManager mInputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_layout);
        setupToolbar(R.drawable.btn_back, mOnClick, false);

        // Adds a bar to the toolbar whose back icon routes through mOnClick like the other clicks,
        // with its title hidden.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View layout = inflater.inflate(R.layout.simple_actionbar_layout, toolbar, false);
        final ImageView icon = layout.findViewById(R.id.iv_actionbar_icon);
        icon.setOnClickListener(mOnClick);
        icon.setImageResource(R.drawable.btn_back);
        final TextView title = layout.findViewById(R.id.tv_actionbar_title);
        title.setVisibility(View.GONE);
        toolbar.addView(layout);

        mCreateButton = (Button) findViewById(R.id.btn_create_account);
        mCreateButton.setOnClickListener(mOnClick);

        // Each text field does two things: losing focus commits its text through handleFocusLost,
        // and every edit is validated by its watcher.
        mEmail = (EditTextWithErrorBackground) findViewById(R.id.et_create_account_email);
        mEmail.setOnFocusChangeListener(mOnFocusChange);
        mEmail.addTextChangedListener(mEmailTextWatcher);

        mClearEmailButton = (ImageButton) findViewById(R.id.ib_create_account_delete_query);
        mClearEmailButton.setOnClickListener(mOnClick);

        mPassword = (EditTextWithErrorBackground) findViewById(R.id.et_create_account_password);
        mPassword.setOnFocusChangeListener(mOnFocusChange);
        mPassword.addTextChangedListener(mPasswordTextWatcher);

        mClearPasswordButton = (ImageButton) findViewById(R.id.ib_password_delete_query);
        mClearPasswordButton.setOnClickListener(mOnClick);

        // The country and state rows are included layouts. The outer view takes the click, and its
        // inner tv_item holds the label.
        final View selectedCountry = findViewById(R.id.incl_create_account_country);
        selectedCountry.setOnClickListener(mOnClick);
        mSelectedCountryName = (TextView) selectedCountry.findViewById(R.id.tv_item);

        mSelectedState = findViewById(R.id.incl_create_account_state);
        mSelectedState.setOnClickListener(mOnClick);
        mSelectedStateName = (TextView) mSelectedState.findViewById(R.id.tv_item);

        mKeepInformedCheckBox = (CheckBox) findViewById(R.id.cb_create_account_keep_informed);
        mKeepInformedCheckBox.setOnClickListener(mOnClick);

        // The whole opt-in row and the checkbox itself map to the same presenter call in mOnClick.
        final View keepInformedLayout = findViewById(R.id.rl_create_account_keep_informed);
        keepInformedLayout.setOnClickListener(mOnClick);

        // showCreateAccountForm and showCreateAccountProgress each make one of these groups
        // visible and hide the other.
        mCreateAccountEntryViewGroup = findViewById(R.id.vg_create_account_entry);
        mCreatingProgressViewGroup = findViewById(R.id.vg_create_account_creating_in_progress_group);

        final View main = findViewById(R.id.fl_create_account);
        main.setOnClickListener((view) -> handleFocusLost(view));
        // Used by hideKeyboard to dismiss the soft keyboard.
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Created before getAccountFromIntent, which forwards the Intent's values to it.
        mUserActions = new CreateAccountPresenter(this, this);

        // Intent values reach the presenter first, so saved state restored on the next line is
        // applied after them.
        getAccountFromIntent();

        // restoring from saved instance state for example after screen rotation
        mUserActions.restoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A null data Intent is ignored even with RESULT_OK. So a picker that finishes without
        // setting a result, as CountrySelectionActivity does when nothing was chosen, changes
        // nothing.
        if (data != null)
        {
            switch (requestCode)
            {
                case REQUEST_SELECT_COUNTRY:
                    if (resultCode == RESULT_OK)
                    {
                        String countryName = data.getStringExtra(CountrySelectionActivity.KEY_COUNTRY_NAME);
                        String locale = data.getStringExtra(CountrySelectionActivity.KEY_COUNTRY_LOCALE);
                        mUserActions.countrySelected(countryName, locale);
                    }
                    break;
                case REQUEST_SELECT_STATE:
                    if (resultCode == RESULT_OK)
                    {
                        // The reply is read under the same "state_name" key that
                        // goToStateSelection uses when starting the state picker.
                        final String state = data.getStringExtra("state_name");
                        mUserActions.stateSelected(state);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mUserActions.resume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // The presenter adds its own state to the Bundle, and the Bundle it returns is the one
        // passed on to the superclass.
        Bundle bundle = mUserActions.saveInstanceState(outState);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onPause()
    {
        // The presenter is paused before the superclass call, the reverse of onResume, where it
        // resumes after it.
        mUserActions.pause();
        super.onPause();
    }

    @Override
    public void showCreateAccountForm()
    {
        mCreatingProgressViewGroup.setVisibility(View.GONE);
        mCreateAccountEntryViewGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void showCreateAccountProgress()
    {
        mCreateAccountEntryViewGroup.setVisibility(View.GONE);
        mCreatingProgressViewGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEmailError()
    {
        // Marks the field and also opens a dialog, so each call shows a new dialog.
        mEmail.setError();
        showDialog(R.string.tt_mobile_error4, R.string.tt_mobile_button_ok);
    }

    @Override
    public void clearEmailError()
    {
        mEmail.clearError();
    }

    @Override
    public void setPasswordError()
    {
        mPassword.setError();
        showDialog(R.string.tt_mobile_error6, R.string.tt_mobile_button_ok);
    }

    @Override
    public void clearPasswordError()
    {
        mPassword.clearError();
    }

    @Override
    public void showUnableToCreateAccount(final int resultCode)
    {
        // Maps the presenter's failure codes, taken from LoginContract.ViewActions, to titled
        // error dialogs. Any other code falls through to the generic error0 message.
        switch (resultCode)
        {
            case LoginContract.ViewActions.REASON_NO_INTERNET:
                showDialog(R.string.tt_mobile_error_title,
                        R.string.tt_mobile_error1,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
            case LoginContract.ViewActions.INVALID_EMAIL_OR_PASSWORD:
                showDialog(R.string.tt_mobile_error_title,
                        R.string.tt_mobile_error8,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
            case LoginContract.ViewActions.TOMTOM_SERVER_ERROR:
                showDialog(R.string.tt_mobile_error_title,
                        R.string.tt_mobile_error2,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
            case LoginContract.ViewActions.DUPLICATED_EMAIL_ERROR:
                showDialog(R.string.tt_mobile_error_title, R.string.tt_mobile_error7,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
            case LoginContract.ViewActions.INVALID_EMAIL_FORMAT_ERROR:
                showDialog(R.string.tt_mobile_error_title, R.string.tt_mobile_error4,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
            default:
                showDialog(R.string.tt_mobile_error_title,
                        R.string.tt_mobile_error0,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
        }
    }

    @Override
    public void disableCreateButton()
    {
        mCreateButton.setEnabled(false);
    }

    @Override
    public void enableCreateButton()
    {
        mCreateButton.setEnabled(true);
    }

    @Override
    public void setCountryName(String name)
    {
        // A null name restores the placeholder prompt instead of leaving the old country shown.
        if(name != null)
        {
            mSelectedCountryName.setText(name);
        }
        else
        {
            mSelectedCountryName.setText(R.string.tt_mobile_createaccount_country_field);
        }
    }

    @Override
    public void goToCountrySelection(String name, String locale)
    {
        Intent intent = new Intent(this, CountrySelectionActivity.class);
        // Both extras are added only for a non-empty locale. Otherwise the picker finds no locale
        // extra and preselects nothing.
        if(!TextUtils.isEmpty(locale))
        {
            intent.putExtra(CountrySelectionActivity.KEY_COUNTRY_NAME, name);
            intent.putExtra(CountrySelectionActivity.KEY_COUNTRY_LOCALE, locale);
        }
        startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
    }

    @Override
    public void showStateSelection()
    {
        mSelectedState.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideStateSelection()
    {
        mSelectedState.setVisibility(View.GONE);
    }

    @Override
    public void setStateName(final String name)
    {
        // A null name restores the placeholder prompt instead of leaving the old state shown.
        if(name != null)
        {
            mSelectedStateName.setText(name);
        }
        else
        {
            mSelectedStateName.setText(R.string.tt_mobile_createaccount_state_field);
        }
    }

    @Override
    public void goToStateSelection(final String country, final String state)
    {
        final Intent statesIntent = new Intent(CreateAccountActivity.this, StateSelectionActivity.class);
        statesIntent.putExtra("country_name", country);
        statesIntent.putExtra("state_name", state);
        startActivityForResult(statesIntent, REQUEST_SELECT_STATE);
    }

    @Override
    public void setMailOptInState(final boolean state)
    {
        mKeepInformedCheckBox.setChecked(state);
    }

    @Override
    public void returnResult(@NonNull final String accountName,
                             @NonNull final String accountPassword,
                             final boolean successfulAccountCreation)
    {
        final Intent intent = new Intent();
        // These keys match the ones getAccountFromIntent reads. Both outcomes carry the
        // credentials and differ only in the result code.
        intent.putExtra("account name", accountName);
        intent.putExtra("account password", accountPassword);

        if (successfulAccountCreation)
        {
            setResult(RESULT_OK, intent);
        }
        else
        {
            setResult(RESULT_CANCELED, intent);
        }

        finish();
    }

    @Override
    public void onBackPressed()
    {
        // replaces the call to super to ensure the "Back" button treated here
        mUserActions.backPressed();
    }

    @Override
    public void clearEmailField()
    {
        // Setting empty text fires mEmailTextWatcher, which sends the empty string to the
        // presenter for validation; the clear button is also hidden directly here.
        mEmail.setText("");
        mClearEmailButton.setVisibility(View.GONE);
    }

    @Override
    public void clearPasswordField()
    {
        mPassword.setText("");
        mClearPasswordButton.setVisibility(View.GONE);
    }

    private final Animation mRotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private final TextWatcher mEmailTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
        {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
        {
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
            // Runs on every edit, including the setText calls from setEmail and clearEmailField.
            // The clear button shows only while there is text, and the presenter validates the
            // full current text each time.
            mClearEmailButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            mUserActions.validateEmail(s.toString());
        }
    };

    private final TextWatcher mPasswordTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
        {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Works like the email watcher: the clear button follows non-empty text, and every
            // edit is validated.
            mClearPasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            mUserActions.validatePassword(s.toString());
        }
    };

    private final View.OnClickListener mOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            final int id = view.getId();
            if (id == R.id.btn_create_account)
            {
                mUserActions.createAccountButtonClicked();
            }
            else if (id == R.id.incl_create_account_country)
            {
                // Commits whichever field still has focus before the presenter acts, so a value
                // typed but not yet blurred is entered first. getCurrentFocus may return null,
                // which handleFocusLost ignores.
                handleFocusLost(getCurrentFocus());
                mUserActions.countryClicked();
            }
            else if (id == R.id.incl_create_account_state)
            {
                handleFocusLost(getCurrentFocus());
                mUserActions.stateClicked();
            }
            else if (id == R.id.rl_create_account_keep_informed || id == R.id.cb_create_account_keep_informed)
            {
                handleFocusLost(getCurrentFocus());
                mUserActions.mailOptInClicked();
            }
            else if (id == R.id.iv_actionbar_icon)
            {
                // Follows the same presenter path as the system Back button.
                mUserActions.backPressed();
            }
            else if (id == R.id.ib_create_account_delete_query)
            {
                mUserActions.clearEmailClicked();
            }
            else if (id == R.id.ib_password_delete_query)
            {
                mUserActions.clearPasswordClicked();
            }
        }
    };

    private final View.OnFocusChangeListener mOnFocusChange = (view, isFocused) ->
    {
        // Only losing focus matters; gaining focus does nothing.
        if (!isFocused)
        {
            handleFocusLost(view);
        }
    };

    private void handleFocusLost(View view)
    {
        // Views other than the two text fields, and null, are ignored. For a field, the keyboard
        // is hidden and its full text, possibly empty, is sent to the presenter.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.et_create_account_email)
            {
                hideKeyboard();
                mUserActions.enterEmail(mEmail.getText().toString());
            }
            else if (id == R.id.et_create_account_password)
            {
                hideKeyboard();
                mUserActions.enterPassword(mPassword.getText().toString());
            }
        }
    }

    private void getAccountFromIntent()
    {
        final Bundle extras = getIntent().getExtras();
        // Every extra is optional. Name and password are applied only when non-empty, through
        // setEmail and setPassword.
        if (extras != null)
        {
            final String accountName = extras.getString("account name");
            final String accountPassword = extras.getString("account password");
            setEmail(accountName);
            setPassword(accountPassword);

            final String accountType = getIntent().getStringExtra("account type");
            if (!TextUtils.isEmpty(accountType))
            {
                // The account type is forwarded only when it is non-empty.
                mUserActions.setAccountType(accountType);
            }
        }
    }

    private void setPassword(final String accountPassword)
    {
        if (!TextUtils.isEmpty(accountPassword))
        {
            // setText fires the password watcher, which validates the text. enterPassword then
            // records the value as if the field had lost focus.
            mPassword.setText(accountPassword);
            mUserActions.enterPassword(accountPassword);
        }
    }

    private void setEmail(final String accountEmail)
    {
        if (!TextUtils.isEmpty(accountEmail))
        {
            // setText fires the email watcher, which validates the text. enterEmail then records
            // the value as if the field had lost focus.
            mEmail.setText(accountEmail);
            mUserActions.enterEmail(accountEmail);
        }
    }

    private void showDialog(final int messageId, final int buttonId)
    {
        // A single-button dialog with no title, shown with a null fragment tag.
        AlertDialogFragment.newInstance(messageId, buttonId)
                .show(getSupportFragmentManager(), null );
    }

    private void showDialog(final int titleId, final int messageId, final int buttonId)
    {
        AlertDialogFragment.newInstance(titleId, messageId, buttonId)
                .show(getSupportFragmentManager(), null );
    }

    private void hideKeyboard()
    {
        final View view = getCurrentFocus();
        if (view != null)
        {
            // Needs a focused view to get a window token. With nothing focused, the keyboard is
            // left as it is.
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
