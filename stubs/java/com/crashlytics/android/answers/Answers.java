// Stand-in for the analytics kit's Answers: events go to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom " + event);
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", "share " + event);
    }

    public void logRating(RatingEvent event) {
        Log.i("Answers", "rating " + event);
    }
}
