package app.widget.refresh;

import kotlin.jvm.internal.Ref;

import kotlin.jvm.functions.Function0;

public final class WorkerFinishedLog implements Function0<Object> {

    public final Ref.IntRef summary;

    public WorkerFinishedLog(Ref.IntRef summary) {
        this.summary = summary;
    }

    @Override
    public final Object invoke() {
        // summary.element is read each time this is invoked, not when the object was built.
        return "RefreshWidgetWorker finished successfully: " + summary.element;
    }

}
