/*
 * An EditText that signals an error by swapping its background drawable rather than showing text.
 * The constructor captures the normal background before reading attributes, and setError or
 * clearError switch between that drawable and the one named by the errorBackground attribute,
 * which is required. Password input types also get the default typeface and password masking.
 */
package nl.sylevia.commons.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

import com.google.common.base.Preconditions;

import nl.sylevia.commons.R;
import nl.sylevia.commons.logging.Log;

@Log(tag = "FormEditText")
public class EditTextWithErrorBackground extends AppCompatEditText {

    private final Drawable mBackground;
    private Drawable mErrorBackground;
    private int mErrorBackgroundResourceId;

    public EditTextWithErrorBackground(Context context) {
        this(context, null);
    }

    public EditTextWithErrorBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextWithErrorBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Captured right after super so clearError can restore the theme's original background
        // later.
        mBackground = getBackground();
        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        // Throws IllegalArgumentException when no attributes are given.
        Preconditions.checkArgument(attrs != null, "Attributes need to be passed to EditTextwithValidation");
        TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.EditTextWithErrorBackground);
        mErrorBackgroundResourceId = att.getResourceId(R.styleable.EditTextWithErrorBackground_errorBackground, 0);

        final int inputType = getInputType();
        // Class and variation are separate bit fields, so TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD masks to class TEXT and variation PASSWORD, matching the
        // first branch below.
        final int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        final int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if ((inputClass == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
            (inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
            setTypeface(Typeface.DEFAULT);
            setTransformationMethod(new PasswordTransformationMethod());
        }
        att.recycle();

        // In the layout editor the drawable is not loaded, so mErrorBackground stays null there
        // and the mandatory check is skipped.
        if (!isInEditMode()) {
            Preconditions.checkArgument(mErrorBackgroundResourceId != 0, "errorBackground attribute is mandatory, but was not set");
            mErrorBackground = ContextCompat.getDrawable(context, mErrorBackgroundResourceId);
        }
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        // Only a null message together with a null icon clears the error. Any other combination
        // shows the error background, and the text and icon themselves are never displayed.
        if (error == null && icon == null) {
            clearError();
        } else {
            setError();
        }
    }

    @Override
    public void setError(CharSequence error) {
        if (error == null) {
            clearError();
        } else {
            setError();
        }
    }

    @SuppressLint("NewApi")
    public void setError() {
        // setBackground exists only from API 16, so API 15 and below use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            //noinspection deprecation
            setBackgroundDrawable(mErrorBackground);
        } else {
            setBackground(mErrorBackground);
        }
    }

    @SuppressLint("NewApi")
    public void clearError() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            //noinspection deprecation
            setBackgroundDrawable(mBackground);
        } else {
            setBackground(mBackground);
        }
    }

}
