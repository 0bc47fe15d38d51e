// Stand-in for the Answers event reporting service (com.crashlytics.android.answers.Answers), which
// is not served here: each custom event is written to the log instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }
}
