// Stand-in for the support library's ActionBar: the calls go to the framework's action bar.
package android.support.v7.app;

import android.view.View;

public class ActionBar {
    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    private final android.app.ActionBar bar;

    /**
     * A null framework bar is kept, so every call then throws; the support library's
     * getSupportActionBar gives null instead.
     */
    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayOptions(int options) {
        bar.setDisplayOptions(options);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setCustomView(int layout) {
        bar.setCustomView(layout);
    }

    public View getCustomView() {
        return bar.getCustomView();
    }
}
