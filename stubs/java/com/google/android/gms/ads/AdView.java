// Stand-in for the ads SDK's banner view: an empty layout, as its ad never loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Needs no ad unit id or size first, unlike the ads SDK, which throws when they are unset.
     */
    public void loadAd(AdRequest request) {
    }
}
