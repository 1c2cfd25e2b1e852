/*
 * Holds the suspended state of the worker's updateWidgets call. The context, prefs, responses and
 * items fields keep values that must survive a suspension, and resultState holds the point to
 * resume from. invokeSuspend stores the resumed value and calls updateWidgets again with this same
 * object.
 */
package app.widget.refresh;

import cz.sysazo.chmu.basic.service.RefreshWidgetScheduler;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation of the worker's suspend function updateWidgets
 */
@DebugMetadata(c = "cz.sysazo.chmu.basic.service.RefreshWidgetScheduler$Companion$RefreshWidgetWorker", f = "RefreshWidgetScheduler.kt", l = 119, m = "processWidgetUpdateItems")
public final class ProcessItemsContinuation extends ContinuationImpl {
    public Object result;
    public int resultState;
    public Object context;
    public Object prefs;
    public Object responses;
    public Object items;
    public final RefreshWidgetScheduler.Companion.RefreshWidgetWorker worker;

    @SuppressWarnings("unchecked")
    public ProcessItemsContinuation(RefreshWidgetScheduler.Companion.RefreshWidgetWorker worker,
                                    Continuation<? super ProcessItemsContinuation> continuation) {
        super((Continuation<Object>) continuation);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit to mark the call as a resume through this object; the lower bits, which
        // hold the state, are left unchanged.
        this.resultState |= Integer.MIN_VALUE;
        return worker.updateWidgets(null, this);
    }

}
