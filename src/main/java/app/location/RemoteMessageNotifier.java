package app.location;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Adds nothing beyond passing the context to NotifierBase.
 */
public final class ContextLoader extends NotifierBase<RemoteMessage> {
    public ContextLoader(Context context) {
        super(context);
    }
}
