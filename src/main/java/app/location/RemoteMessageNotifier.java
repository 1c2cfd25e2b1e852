/*
 * Binds NotifierBase's type parameter to Firebase Messaging's RemoteMessage; everything else is
 * inherited.
 */
package app.location;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Adds nothing beyond passing the context to NotifierBase.
 */
public final class RemoteMessageNotifier extends NotifierBase<RemoteMessage> {
    public RemoteMessageNotifier(Context context) {
        super(context);
    }
}
