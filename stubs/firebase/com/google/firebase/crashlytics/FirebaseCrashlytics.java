// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics of firebase-crashlytics, which
// Maven Central does not serve: holds only what the app calls, and writes the breadcrumbs to the log
// instead of attaching them to crash reports.
package com.google.firebase.crashlytics;

import java.util.logging.Logger;

/**
 * Writes crash-report log lines through java.util.logging (the app's log file); no network.
 */
public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Logger logger = Logger.getLogger(FirebaseCrashlytics.class.getName());

    private FirebaseCrashlytics() {
    }

    /**
     * This stub returns its instance even when no FirebaseApp is initialised, where the real
     * getInstance throws IllegalStateException.
     */
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        logger.warning(message);
    }
}
