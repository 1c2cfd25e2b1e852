/*
 * Stand-in for the forecast API server that app.data.api.ForecastApi talks to (base URL in
 * app.network.RetrofitClient), which can't be reached here. JDK only, on loopback. It serves the six
 * endpoints from the small data files beside this source:
 *   localities.csv  the locality list (coordinates; grid row/col are computed as GridCalculator does)
 *   weather.csv     base values for the grid cell of each locality (today and the first two days)
 *   warnings.csv    warning level per ORP code
 *   bulletin.csv    the four days of the country-wide bulletin
 * Whatever depends on the request is computed from it: item times from the model run in the path,
 * the locality-list URL from the request's Host header, bulletin dates from today. Unknown cells,
 * ORP codes, run hours other than 0/6/12/18 and runs later than now answer 404.
 *
 * Run:   java stubs/forecast-api/ForecastApiStub.java [port]     (0 or none picks a free port)
 * then start the app with -Dforecast.api.url=<the printed URL>. Tests: ForecastApiStub.start(0).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

public final class ForecastApiStub {

    static final ZoneId PRAGUE = ZoneId.of("Europe/Prague");

    // The grid of app.geo.GridCalculator: 290 latitude points by 501 longitude points, cells
    // centred on the points.
    static final double LAT_STEP = (51.098 - 48.500) / (290 - 1), LON_STEP = (18.995 - 12) / (501 - 1);
    static final double ORIGIN_LAT = 48.500 - LAT_STEP / 2, ORIGIN_LON = 12 - LON_STEP / 2;

    static final Pattern LIST = Pattern.compile("/static/data/ciselniky/lokality/(\\w+)\\.json");
    static final Pattern ORP = Pattern.compile("/data/vystrahy/orp/v1/(-?\\d+)\\.json");
    static final Pattern RUN = Pattern.compile(
            "/data/pocasi/v1/aladin/(\\d{4})/(\\d{2})/(\\d{2})/(\\d{2})/(\\d+)/(\\d+)/(dnes|prvni2dny)\\.json");

    final List<String[]> localities;
    final Map<String, String[]> weatherByCell = new HashMap<>();
    final Map<Integer, Integer> warnings = new HashMap<>();
    final List<String[]> bulletin;
    final String version;

    ForecastApiStub(Path dir) throws IOException {
        localities = rows(dir.resolve("localities.csv"));
        Map<String, String[]> weather = new HashMap<>();
        for (String[] w : rows(dir.resolve("weather.csv"))) {
            weather.put(w[0], w);
        }
        for (String[] l : localities) {
            int[] cell = cell(Double.parseDouble(l[3]), Double.parseDouble(l[4]));
            if (cell != null && weather.containsKey(l[0])) {
                weatherByCell.putIfAbsent(cell[0] + "/" + cell[1], weather.get(l[0]));
            }
        }
        for (String[] w : rows(dir.resolve("warnings.csv"))) {
            warnings.put(Integer.parseInt(w[0]), Integer.parseInt(w[1]));
        }
        bulletin = rows(dir.resolve("bulletin.csv"));
        // The list URL carries the list's version, so the app downloads it again once the file changes
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(dir.resolve("localities.csv")));
        version = Long.toHexString(crc.getValue());
    }

    /** Starts the stub on loopback; port 0 picks a free one (see getAddress().getPort()). */
    public static HttpServer start(int port) throws IOException {
        ForecastApiStub stub = new ForecastApiStub(dataDir());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println("Forecast API stub at " + url);
        System.out.println("point the app at it with -Dforecast.api.url=" + url);
    }

    /** The folder of this source: beside the launched file, else stubs/forecast-api above the working directory. */
    static Path dataDir() {
        String source = System.getProperty("jdk.launcher.sourcefile");
        if (source != null) {
            return Path.of(source).toAbsolutePath().getParent();
        }
        for (Path p = Path.of("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve("stubs/forecast-api"))) {
                return p.resolve("stubs/forecast-api");
            }
        }
        throw new IllegalStateException("stubs/forecast-api not found above " + Path.of("").toAbsolutePath());
    }

    static List<String[]> rows(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream().skip(1)
                .filter(line -> !line.isBlank()).map(line -> line.split(";")).collect(Collectors.toList());
    }

    /** GridCalculator.indexOf: {row, col}, or null off the grid. */
    static int[] cell(double lat, double lon) {
        int row = (int) ((lat - ORIGIN_LAT) / LAT_STEP);
        int col = (int) ((lon - ORIGIN_LON) / LON_STEP);
        return row < 0 || row >= 290 || col < 0 || col >= 501 ? null : new int[]{row, col};
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String body = answer(path, host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        int code = body != null ? 200 : 404;
        byte[] bytes = (body != null ? body : "{\"chyba\":\"nenalezeno: " + path + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(code + " " + path);
    }

    /** The JSON for the path, or null for 404. */
    String answer(String path, String host) {
        Matcher m;
        if (path.equals("/static/data/ciselniky/v1.json")) {
            String listUrl = "http://" + host + "/static/data/ciselniky/lokality/" + version + ".json";
            return "{\"verze\":" + q(version) + ",\"ciselniky\":{\"lokality\":" + q(listUrl) + "}}";
        } else if ((m = LIST.matcher(path)).matches()) {
            return m.group(1).equals(version) ? localityList() : null;
        } else if ((m = ORP.matcher(path)).matches()) {
            Integer level = warnings.get(Integer.parseInt(m.group(1)));
            return level == null ? null : "{\"orp_id\":" + m.group(1) + ",\"vystraha\":" + level + "}";
        } else if ((m = RUN.matcher(path)).matches()) {
            String[] weather = weatherByCell.get(Integer.parseInt(m.group(5)) + "/" + Integer.parseInt(m.group(6)));
            int hour = Integer.parseInt(m.group(4));
            ZonedDateTime run;
            try {
                run = ZonedDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), hour, 0, 0, 0, ZoneOffset.UTC);
            } catch (DateTimeException e) {
                return null;
            }
            if (weather == null || hour % 6 != 0 || run.toInstant().isAfter(Instant.now())) {
                return null;
            }
            return m.group(7).equals("dnes") ? today(run, weather) : firstTwo(run, weather);
        } else if (path.equals("/data/pocasi/v1/bulletin/dalsi4dny.json")) {
            return nextFour();
        }
        return null;
    }

    String localityList() {
        List<String> items = new ArrayList<>();
        for (String[] l : localities) {
            int[] cell = cell(Double.parseDouble(l[3]), Double.parseDouble(l[4]));
            items.add("{\"id\":" + l[0] + ",\"typ\":" + l[1] + ",\"lokalita\":" + q(l[2])
                    + ",\"radek\":" + (cell != null ? cell[0] : null) + ",\"sloupec\":" + (cell != null ? cell[1] : null)
                    + ",\"kodCsu\":" + l[5] + ",\"obec\":" + q(l[6]) + ",\"okres\":" + q(l[7]) + "}");
        }
        return "{\"lokality\":[" + String.join(",", items) + "]}";
    }

    /** Hourly items for 48 h from the run, summary items every 6 h. */
    String today(ZonedDateTime run, String[] w) {
        List<String> hours = new ArrayList<>(), summary = new ArrayList<>();
        for (int h = 0; h < 48; h++) {
            hours.add(hourItem(run.plusHours(h), w));
            if (h % 6 == 0) {
                summary.add(hourItem(run.plusHours(h), w));
            }
        }
        return "{\"publikovano\":" + q(published(run)) + ",\"souhrnnaPredpoved\":[" + String.join(",", summary)
                + "],\"hodinovaPredpoved\":[" + String.join(",", hours) + "]}";
    }

    /** weather.csv: id;teplota;rozkmit;srazky;oblacnost;rychlostVetru;ikonaVitr;ikonaPocasi */
    String hourItem(ZonedDateTime time, String[] w) {
        return "{\"cas\":" + q(time) + ",\"teplota\":" + temperature(time, w) + ",\"srazky\":" + w[3]
                + ",\"oblacnost\":" + w[4] + ",\"rychlostVetru\":" + w[5] + ",\"ikonaPocasi\":" + w[7]
                + ",\"ikonaVitr\":" + q(w[6]) + "}";
    }

    /** The base temperature with a daily swing: warmest at 15:00, coldest at 3:00 Prague time. */
    static long temperature(ZonedDateTime time, String[] w) {
        int hour = time.withZoneSameInstant(PRAGUE).getHour();
        return Math.round(Integer.parseInt(w[1]) + Integer.parseInt(w[2]) * Math.cos(2 * Math.PI * (hour - 15) / 24));
    }

    /** Two days from the Prague date half a day after the run, each starting at midnight. */
    String firstTwo(ZonedDateTime run, String[] w) {
        LocalDate first = run.plusHours(12).withZoneSameInstant(PRAGUE).toLocalDate();
        int base = Integer.parseInt(w[1]), swing = Integer.parseInt(w[2]);
        String falls = String.format(Locale.ROOT, "%.1f", Double.parseDouble(w[3]) * 24);
        List<String> days = new ArrayList<>();
        for (int d = 0; d < 2; d++) {
            days.add("{\"cas\":" + q(first.plusDays(d).atStartOfDay(PRAGUE)) + ",\"teplotaDen\":" + (base + swing)
                    + ",\"teplotaNoc\":" + (base - swing) + ",\"srazky\":" + falls + ",\"rychlostVetru\":" + w[5]
                    + ",\"ikonaPocasiDen\":" + w[7] + ",\"ikonaPocasiNoc\":" + w[7] + ",\"ikonaVitr\":" + q(w[6]) + "}");
        }
        return "{\"publikovano\":" + q(published(run)) + ",\"denniPredpoved\":[" + String.join(",", days) + "]}";
    }

    /** The four bulletin days after the first two: from today + 2, or today + 3 from 17:00 Prague time on. */
    String nextFour() {
        ZonedDateTime now = ZonedDateTime.now(PRAGUE);
        LocalDate first = now.toLocalDate().plusDays(now.getHour() < 17 ? 2 : 3);
        List<String> days = new ArrayList<>();
        for (int d = 0; d < bulletin.size(); d++) {
            String[] b = bulletin.get(d);
            days.add("{\"datum\":" + q(first.plusDays(d).atStartOfDay(PRAGUE)) + ",\"ikonaPocasi\":" + b[0]
                    + ",\"teplota\":" + b[1] + "}");
        }
        return "{\"publikovano\":" + q(now.withMinute(0).withSecond(0).withNano(0)) + ",\"denniPredpoved\":["
                + String.join(",", days) + "]}";
    }

    /** A run is published about 3 h 30 min after its time (never later than now). */
    static ZonedDateTime published(ZonedDateTime run) {
        ZonedDateTime published = run.plusMinutes(210), now = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
        return published.isAfter(now) ? now : published;
    }

    static String q(ZonedDateTime time) {
        return q(DateTimeFormatter.ISO_INSTANT.format(time.toInstant()));
    }

    static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
