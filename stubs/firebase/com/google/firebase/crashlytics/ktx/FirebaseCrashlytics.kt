// Stand-in for the `Firebase.crashlytics` extension of firebase-crashlytics-ktx, which Maven Central
// does not serve.
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

/**
 * The crashlytics instance of the app.
 */
val Firebase.crashlytics: FirebaseCrashlytics
	get() = FirebaseCrashlytics.getInstance()
