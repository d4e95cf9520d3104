// Stand-in for the speed view library's PointerSpeedometer: a plain view that shows the speed its
// pointer is moved to.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class PointerSpeedometer extends TextView {
    public PointerSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void speedTo(float speed) {
        setText(String.format(Locale.ENGLISH, "%.2f", speed));
    }
}
