// Stand-in for com.google.firebase.analytics.FirebaseAnalytics of firebase-analytics, which Maven
// Central does not serve: holds only what the app calls, and writes each event to the log instead of
// sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.Objects;
import java.util.logging.Logger;

/**
 * Logs analytics events through java.util.logging (the app's log file); no network.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Logger logger = Logger.getLogger(FirebaseAnalytics.class.getName());

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Objects.requireNonNull(context, "context");
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * This stub checks no names: the real class drops events with invalid or reserved names, while
     * this one logs any name.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("event ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        logger.info(text.toString());
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static class Param {
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";
    }
}
