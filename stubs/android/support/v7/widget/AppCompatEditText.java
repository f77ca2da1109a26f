// Stand-in for android.support.v7.widget.AppCompatEditText (Android support library appcompat-v7): the platform
// android.widget.EditText.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AppCompatEditText extends EditText {

    /**
     * Only the three-argument constructor exists here, unlike the library.
     */
    public AppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
