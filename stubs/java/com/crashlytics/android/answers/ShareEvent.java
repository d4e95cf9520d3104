// Stand-in for the analytics kit's ShareEvent: the way the app was shared.
package com.crashlytics.android.answers;

public class ShareEvent {
    private String method;

    public ShareEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    @Override
    public String toString() {
        return "method " + method;
    }
}
