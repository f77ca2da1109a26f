// Stand-in for android.support.v7.widget.Toolbar (Android support library appcompat-v7): the platform
// android.widget.Toolbar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /**
     * Only this constructor, unlike the library.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
