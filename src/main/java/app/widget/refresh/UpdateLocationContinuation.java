/*
 * Holds the suspended state of the worker's refreshWidget call. The location and attempt fields
 * keep values across a suspension, and resultState holds the point to resume from. invokeSuspend
 * stores the resumed value in locationData and calls refreshWidget again, with 0 and this object.
 */
package app.widget.refresh;

import cz.sysazo.chmu.basic.service.RefreshWidgetScheduler;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation of the worker's suspend function refreshWidget
 */
@DebugMetadata(c = "cz.sysazo.chmu.basic.service.RefreshWidgetScheduler$Companion$RefreshWidgetWorker", f = "RefreshWidgetScheduler.kt", l = 154, m = "updateWidgetCurrentLocation")
public final class UpdateLocationContinuation extends ContinuationImpl {
    public Object locationData;
    public int resultState;
    public Object location;
    public int attempt;
    public final RefreshWidgetScheduler.Companion.RefreshWidgetWorker worker;

    @SuppressWarnings("unchecked")
    public UpdateLocationContinuation(RefreshWidgetScheduler.Companion.RefreshWidgetWorker worker,
                                      Continuation<? super UpdateLocationContinuation> continuation) {
        super((Continuation<Object>) continuation);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.locationData = result;
        // Sets the top bit to mark the call as a resume through this object; the lower bits keep
        // the state.
        this.resultState |= Integer.MIN_VALUE;
        return worker.refreshWidget(0, this);
    }

}
