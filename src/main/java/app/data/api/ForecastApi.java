package app.data.api;

import b.f_2;

import b.w.c.j_2;

import cz.sysazo.chmu.basic.data.entity.ForecastFirstTwo;
import cz.sysazo.chmu.basic.data.entity.ForecastNextFour;
import cz.sysazo.chmu.basic.data.entity.LocalityList;
import cz.sysazo.chmu.basic.data.entity.OrpWarning;
import cz.sysazo.chmu.basic.data.entity.UrlLists;
import cz.sysazo.chmu.basic.data.entity.WeatherToday;

import g.b.c.x.i0;

import p.b_2;
import p.t.d_2;
import p.t.t;

public interface ForecastApi {
    ApiCompanion companion = ApiCompanion.instance;

    /**
     * The placeholders in the path use the same names as the parameters below.
     */
    @d_2("/data/pocasi/v1/aladin/{year}/{month}/{day}/{hour}/{rowIndex}/" +
            "{colIndex}/prvni2dny.json")
    b_2<ForecastFirstTwo> fetchFirstTwoDays(
            @p.t.o_2("year") String year,
            @p.t.o_2("month") String month,
            @p.t.o_2("day") String day,
            @p.t.o_2("hour") String hour,
            @p.t.o_2("rowIndex") int rowIndex,
            @p.t.o_2("colIndex") int colIndex
    );

    @d_2("/data/pocasi/v1/bulletin/dalsi4dny.json")
    b_2<ForecastNextFour> fetchNextFourDays();

    @d_2("/data/vystrahy/orp/v1/{orpCode}.json")
    b_2<OrpWarning> fetchOrpWarning(
            @p.t.o_2("orpCode") int orpCode
    );

    /**
     * This request has no path of its own, unlike the others; listUrl supplies the whole address.
     */
    @d_2
    b_2<LocalityList> fetchLocalityList(
            @t String listUrl
    );

    @d_2("/data/pocasi/v1/aladin/{year}/{month}/{day}/{hour}/{rowIndex}/{colIndex}/dnes.json")
    b_2<WeatherToday> fetchWeatherToday(
            @p.t.o_2("year") String year,
            @p.t.o_2("month") String month,
            @p.t.o_2("day") String day,
            @p.t.o_2("hour") String hour,
            @p.t.o_2("rowIndex") int rowIndex,
            @p.t.o_2("colIndex") int colIndex
    );

    @d_2("/static/data/ciselniky/v1.json")
    b_2<UrlLists> fetchUrlLists();

    final class ApiCompanion {
        public static final ApiCompanion instance = new ApiCompanion();

        /**
         * Holds the ForecastApi built by ApiServiceFactory; getService reads it through getValue
         * and casts it.
         */
        public static final f_2<ForecastApi> service = i0
                .A2(ApiServiceFactory.instance);

        public final ForecastApi getService() {
            Object v = service.getValue();
            j_2.d(v, "<get-service>(...)");
            return ((ForecastApi) v);
        }

        /**
         * The result ends in "#orp=1234&refresh=1" for orpCode 1234 and tted true; with tted
         * false, nothing follows the code.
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
