/*
 * Retrofit description of the forecast service: two-day and today forecasts for a grid cell, the
 * four-day bulletin, warnings per ORP code, locality lists and the URL lists. Paths starting with
 * a slash resolve against the host of the Retrofit base URL. ApiCompanion holds the single lazily
 * created service and builds the browser link to a warning detail page.
 */
package app.data.api;

import cz.sysazo.chmu.basic.data.entity.ForecastFirstTwo;
import cz.sysazo.chmu.basic.data.entity.ForecastNextFour;
import cz.sysazo.chmu.basic.data.entity.LocalityList;
import cz.sysazo.chmu.basic.data.entity.OrpWarning;
import cz.sysazo.chmu.basic.data.entity.UrlLists;
import cz.sysazo.chmu.basic.data.entity.WeatherToday;

import kotlin.Lazy;
import kotlin.LazyKt;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface ForecastApi {
    ApiCompanion companion = ApiCompanion.instance;

    /**
     * Date and hour strings are inserted as given, so the caller decides their formatting; row and
     * column pick the grid cell.
     */
    @GET("/data/pocasi/v1/aladin/{year}/{month}/{day}/{hour}/{rowIndex}/" +
            "{colIndex}/prvni2dny.json")
    Call<ForecastFirstTwo> fetchFirstTwoDays(
            @Path("year") String year,
            @Path("month") String month,
            @Path("day") String day,
            @Path("hour") String hour,
            @Path("rowIndex") int rowIndex,
            @Path("colIndex") int colIndex
    );

    @GET("/data/pocasi/v1/bulletin/dalsi4dny.json")
    Call<ForecastNextFour> fetchNextFourDays();

    /**
     * The code becomes the file name, e.g. orpCode 42 requests 42.json under the warnings folder.
     */
    @GET("/data/vystrahy/orp/v1/{orpCode}.json")
    Call<OrpWarning> fetchOrpWarning(
            @Path("orpCode") int orpCode
    );

    @GET
    Call<LocalityList> fetchLocalityList(
            @Url String listUrl
    );

    /**
     * Same path layout as fetchFirstTwoDays, ending in the today file instead.
     */
    @GET("/data/pocasi/v1/aladin/{year}/{month}/{day}/{hour}/{rowIndex}/{colIndex}/dnes.json")
    Call<WeatherToday> fetchWeatherToday(
            @Path("year") String year,
            @Path("month") String month,
            @Path("day") String day,
            @Path("hour") String hour,
            @Path("rowIndex") int rowIndex,
            @Path("colIndex") int colIndex
    );

    @GET("/static/data/ciselniky/v1.json")
    Call<UrlLists> fetchUrlLists();

    final class ApiCompanion {
        public static final ApiCompanion instance = new ApiCompanion();

        /**
         * Holds the ForecastApi built by ApiServiceFactory; getService reads it through getValue.
         */
        public static final Lazy<ForecastApi> service = LazyKt
                .lazy(ApiServiceFactory.instance);

        /**
         * The first call runs ApiServiceFactory; every later call returns that same instance.
         */
        public final ForecastApi getService() {
            return service.getValue();
        }

        /**
         * For orpCode 42 and tted true the fragment ends in orp=42&refresh=1; with tted false
         * nothing follows the code.
         */
        public final String buildWarningDetailUrl(int orpCode, boolean tted) {
            StringBuilder sb = new StringBuilder();
            sb.append("https://forecast.example//static/html/vystrahy/detail-v3.html#orp=");
            sb.append(orpCode);
            sb.append(tted ? "&refresh=1" : "");
            return sb.toString();
        }
    }
}
