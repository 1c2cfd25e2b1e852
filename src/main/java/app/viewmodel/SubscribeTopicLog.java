/*
 * Builds the debug message for a topic subscription only when invoked, appending orpId to the
 * vystraha_orp_ prefix.
 */
package app.viewmodel;

import kotlin.jvm.functions.Function0;

public final class SubscribeTopicLog implements Function0<Object> {

    public final int orpId;

    public SubscribeTopicLog(int orpId) {
        this.orpId = orpId;
    }

    @Override
    public final Object invoke() {
        return "FIREBASE MESSAGING subscribe topic: vystraha_orp_" + orpId;
    }
}
