// Stand-in for the support library's AppCompatActivity: the framework Activity, whose action bar
// getSupportActionBar() hands over as the support ActionBar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // Never null here, unlike the support library, which gives null when the activity has no
        // action bar.
        return new ActionBar(getActionBar());
    }
}
