// Stand-in for com.google.firebase.ktx.Firebase of firebase-common-ktx, which Maven Central does not
// serve: only the receiver object that the analytics and crashlytics extensions hang on.
package com.google.firebase.ktx

/**
 * Entry point of the Firebase Kotlin extensions (`Firebase.analytics`, `Firebase.crashlytics`).
 */
object Firebase
