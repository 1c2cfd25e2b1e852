/*
 * Failure callback for the next-four forecast load: it stores the error in errorNextFour and then
 * turns loadingNextFour off.
 */
package app.viewmodel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ForecastErrorHandler implements Function1<Object, Object> {

    public final ForecastWeekPageViewModel viewModel;

    public ForecastErrorHandler(ForecastWeekPageViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public Object invoke(Object value) {
        // The cast throws ClassCastException if the value is not a Throwable.
        Throwable cause = (Throwable) value;
        viewModel.errorNextFour.setValue(cause);
        viewModel.loadingNextFour.setValue(Boolean.FALSE);
        return Unit.INSTANCE;
    }

}
