package nl.sylevia.commons.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import nl.sylevia.commons.R;

/**
 * This is an advanced TextView, that allows you to customize your font (via assets).
 * Look at {@link #setCustomFont(Context, String)} for more information how to include fonts.
 */
public class TextViewWithCustomizableFont extends AppCompatTextView {

    private static String TAG = TextViewWithCustomizableFont.class.getName();

    /**
     * This constructor reads no attributes, so the font stays the default until setCustomFont is
     * called.
     */
    public TextViewWithCustomizableFont(Context context) {
        super(context);
    }

    public TextViewWithCustomizableFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewWithCustomizableFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithCustomizableFont);
        // Null when the attribute is absent; the lookup then fails and a warning naming "null" is
        // logged.
        String customFont = arr.getString(R.styleable.TextViewWithCustomizableFont_customFont);
        setCustomFont(context, customFont);
        arr.recycle();
    }

    /**
     * Allows you to set a custom font used by this TextView.
     * Make sure to include the font in `assets` and use its path with extension to
     * load the font, e.g. `fonts/myawesomefont.ttf`.
     *
     * @param context        the context
     * @param fontPathInAssets path relative to the assets dir
     * @return true if the font is loaded successfully, false otherwise.
     */
    public boolean setCustomFont(Context context, String fontPathInAssets) {
        // Also returns false in the layout editor, where no font is attempted.
        boolean usingCustomFont = false;

        // If the view is currently in the layout editor the assets
        // aren't available so we don't try and load the font.
        if (!isInEditMode()) {
            // Load the font via the cache to avoid recreating it each time it is used.
            Typeface customFont = Typefaces.get(context, fontPathInAssets);
            if (customFont != null) {
                setTypeface(customFont);
                usingCustomFont = true;
            } else {
                // The current typeface is kept when loading fails.
                Log.w(TAG, String.format("Font %s isn't loaded.", fontPathInAssets));
            }
        }
        return usingCustomFont;
    }
}
