// Stand-in for the analytics kit's RatingEvent.
package com.crashlytics.android.answers;

public class RatingEvent {
}
