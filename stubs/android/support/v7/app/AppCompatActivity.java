// Stand-in for android.support.v7.app.AppCompatActivity (Android support library appcompat-v7): a
// FragmentActivity whose toolbar becomes the action bar through the platform's Activity.setActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
