// Stand-in for the support library's AppCompatActivity: the framework Activity, whose action bar
// g() hands over under the support ActionBar's short names.
package android.support.v7.app;

import android.app.Activity;
import android.view.View;

public class AppCompatActivity extends Activity {

    public ActionBar g() {
        return new ActionBar(getActionBar());
    }

    public static class ActionBar {
        private final android.app.ActionBar bar;

        ActionBar(android.app.ActionBar bar) {
            this.bar = bar;
        }

        public void b(int options) {
            bar.setDisplayOptions(options);
        }

        public void a(boolean showCustom) {
            bar.setDisplayShowCustomEnabled(showCustom);
        }

        public void a(int layout) {
            bar.setCustomView(layout);
        }

        public View a() {
            return bar.getCustomView();
        }
    }
}
