// Stand-in for the `Firebase.analytics` extension of firebase-analytics-ktx, which Maven Central does
// not serve.
package com.google.firebase.analytics.ktx

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

/**
 * The analytics of the default FirebaseApp; throws IllegalStateException while that app is not
 * initialised.
 */
val Firebase.analytics: FirebaseAnalytics
	get() = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
