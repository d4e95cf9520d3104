// Stand-in for the flag kit's FlagImageView: a plain view that shows the country code as text.
package com.haipq.android.flagkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FlagImageView extends TextView {
    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountryCode(String countryCode) {
        setText(countryCode);
    }
}
