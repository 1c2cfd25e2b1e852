/*
 * Success callback for the next-four forecast load: it publishes the loaded row to nextFourData
 * and then turns loadingNextFour off.
 */
package app.viewmodel;

import cz.sysazo.chmu.basic.data.entity.ForecastNextFour;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ForecastSuccessHandler implements Function1<Object, Object> {

    public final ForecastWeekPageViewModel viewModel;

    public ForecastSuccessHandler(ForecastWeekPageViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public Object invoke(Object value) {
        // The cast throws ClassCastException if the value is of another type.
        ForecastNextFour row = (ForecastNextFour) value;
        viewModel.nextFourData.setValue(row);
        viewModel.loadingNextFour.setValue(Boolean.FALSE);
        return Unit.INSTANCE;
    }

}
