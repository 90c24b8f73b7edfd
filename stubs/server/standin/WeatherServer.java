/*
 * Stand-in for the weather data server that the app reads (http://data.forecast.example/w_Data/...)
 * and for the news list page (http://203.0.113.10/pages/newsList.php). Those servers can't be had
 * here: the JVM under test sends its plain HTTP requests to this server through the proxy setting
 * http.proxyHost=127.0.0.1 / http.proxyPort=18080, so each request line carries the whole URL.
 *
 * Every document is built when it is asked for, from the base values kept in stubs/data/weather
 * (places.csv: one line per place of datas/location.txt; seas.csv: one line per code of
 * sea_item_code) and from the Seoul date and hour of the request, in the formats that
 * WeatherDatas.createMain/createNews/createNewsForTukbo/createNewsForTyphoon/createMap/createSea/
 * createNewsList parse. A code with no data gets 404 "not found". Images are plain placeholders
 * from stubs/data/weather/images.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class WeatherServer {
    public static final int DEFAULT_PORT = 18080;

    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

    private static HttpServer sServer;

    /**
     * Starts the server on 127.0.0.1:port. A second call in the same JVM does nothing, and a port
     * that is already bound is taken to be this server started by someone else.
     */
    public static synchronized void start(int port) {
        if (sServer != null) return;
        Data data = Data.load(findDataDir());
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", new Handler(data));
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "weather-standin");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.start();
        sServer = server;
    }

    public static void main(String[] args) {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("weather stand-in on 127.0.0.1:" + port + ", data " + findDataDir().getAbsolutePath());
    }

    /**
     * stubs/data/weather, under the working directory (the project root under Maven) or under a
     * folder above this class.
     */
    static File findDataDir() {
        File dir = new File("stubs/data/weather");
        if (dir.isDirectory()) return dir;
        try {
            File parent = new File(WeatherServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; parent != null; parent = parent.getParentFile()) {
                File candidate = new File(parent, "stubs/data/weather");
                if (candidate.isDirectory()) return candidate;
            }
        } catch (Exception e) {
            // fall back to the relative path
        }
        return dir;
    }

    // ------------------------------------------------------------------ HTTP

    static final class Answer {
        final int mStatus;
        final String mType;
        final byte[] mBody;

        Answer(int status, String type, byte[] body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }

        static Answer text(String type, String text) {
            return new Answer(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Answer notFound() {
            return new Answer(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class Handler implements HttpHandler {
        private final Data mData;

        Handler(Data data) {
            mData = data;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                // Network posts a multipart body with no parts; it is read so the connection can be
                // kept alive.
                InputStream in = exchange.getRequestBody();
                byte[] skip = new byte[4096];
                while (in.read(skip) >= 0) ;
                in.close();

                // Behind the proxy the request URI is the whole URL; its path picks the document.
                URI uri = exchange.getRequestURI();
                Answer answer = answer(mData, uri.getPath(), ZonedDateTime.now(SEOUL).toLocalDateTime());
                exchange.getResponseHeaders().set("Content-Type", answer.mType);
                exchange.sendResponseHeaders(answer.mStatus, answer.mBody.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer.mBody);
                out.close();
            } finally {
                exchange.close();
            }
        }
    }

    /** The answer for one request path at the given Seoul time. */
    static Answer answer(Data data, String path, LocalDateTime now) throws IOException {
        if (path == null) return Answer.notFound();
        if (path.equals("/pages/newsList.php")) return Answer.text("text/html", new Weather(data, now).newsList());
        if (!path.startsWith("/w_Data/")) return Answer.notFound();

        String file = path.substring("/w_Data/".length());
        Weather weather = new Weather(data, now);
        if (file.startsWith("Main_") && file.endsWith(".xml")) {
            Place place = data.mPlaces.get(file.substring(5, file.length() - 4));
            return (place == null) ? Answer.notFound() : Answer.text("text/xml", weather.main(place));
        }
        if (file.startsWith("Sea_") && file.endsWith(".xml")) {
            Sea sea = data.mSeas.get(file.substring(4, file.length() - 4));
            return (sea == null) ? Answer.notFound() : Answer.text("text/xml", weather.sea(sea));
        }
        if (file.equals("News.dat")) return Answer.text("text/plain", weather.news());
        if (file.equals("Tukbo_content.xml")) return Answer.text("text/xml", weather.tukbo());
        if (file.equals("Typhoon.xml")) return Answer.text("text/xml", weather.typhoon());
        if (file.equals("Map_all.xml")) return Answer.text("text/xml", weather.map());
        if (file.equals("Tukbo_image.png")) return image(data, "tukbo.png");
        if (file.equals("Typhoon.png")) return image(data, "typhoon.png");
        // Radar_<n>.png are the satellite frames and Radar2_<n>.png the radar frames, n = 1..5.
        if (file.matches("Radar_[1-5]\\.png")) return image(data, "satellite_" + file.charAt(6) + ".png");
        if (file.matches("Radar2_[1-5]\\.png")) return image(data, "radar_" + file.charAt(7) + ".png");
        return Answer.notFound();
    }

    private static Answer image(Data data, String name) throws IOException {
        File file = new File(new File(data.mDir, "images"), name);
        if (!file.isFile()) return Answer.notFound();
        return new Answer(200, "image/png", Files.readAllBytes(file.toPath()));
    }

    // ------------------------------------------------------------------ data

    static final class Place {
        String mCode, mTown, mRegion, mGroup;
        double mLat, mLng, mTempMean, mTempAmp, mDayRange, mWet, mWind, mDust;
    }

    static final class Sea {
        String mCode, mName;
        double mWave, mWind;
    }

    static final class Data {
        File mDir;
        final Map<String, Place> mPlaces = new LinkedHashMap<String, Place>();
        final Map<String, Sea> mSeas = new LinkedHashMap<String, Sea>();

        static Data load(File dir) {
            Data data = new Data();
            data.mDir = dir;
            for (String[] row : readCsv(new File(dir, "places.csv"))) {
                Place place = new Place();
                place.mCode = row[0];
                place.mTown = row[1];
                place.mRegion = row[2];
                place.mGroup = row[3];
                place.mLat = Double.parseDouble(row[4]);
                place.mLng = Double.parseDouble(row[5]);
                place.mTempMean = Double.parseDouble(row[6]);
                place.mTempAmp = Double.parseDouble(row[7]);
                place.mDayRange = Double.parseDouble(row[8]);
                place.mWet = Double.parseDouble(row[9]);
                place.mWind = Double.parseDouble(row[10]);
                place.mDust = Double.parseDouble(row[11]);
                data.mPlaces.put(place.mCode, place);
            }
            for (String[] row : readCsv(new File(dir, "seas.csv"))) {
                Sea sea = new Sea();
                sea.mCode = row[0];
                sea.mName = row[1];
                sea.mWave = Double.parseDouble(row[2]);
                sea.mWind = Double.parseDouble(row[3]);
                data.mSeas.put(sea.mCode, sea);
            }
            return data;
        }

        /** The first place of each region, in file order: the places named in news and warnings. */
        List<Place> regions() {
            Map<String, Place> regions = new LinkedHashMap<String, Place>();
            for (Place place : mPlaces.values()) {
                if (!regions.containsKey(place.mRegion)) regions.put(place.mRegion, place);
            }
            return new ArrayList<Place>(regions.values());
        }

        private static List<String[]> readCsv(File file) {
            List<String[]> rows = new ArrayList<String[]>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                try {
                    for (String line; (line = reader.readLine()) != null;) {
                        line = line.trim();
                        if (line.length() == 0 || line.startsWith("#")) continue;
                        rows.add(line.split(",", -1));
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return rows;
        }
    }

    // ------------------------------------------------------------------ model

    /** Weather words by code; the app's icon tables take codes 1 to 19. */
    static final String[] WEATHER = {
        "", "맑음", "구름조금", "구름많음", "흐림", "비", "흐리고 가끔 비", "소나기", "비 또는 눈", "눈 또는 비",
        "뇌우", "흐리고 눈", "흐리고 가끔 눈", "눈", "안개", "황사", "연무", "박무", "천둥번개", "가끔 비"
    };

    static final String[] DIRECTION = {
        "북", "북북동", "북동", "동북동", "동", "동남동", "남동", "남남동", "남", "남남서", "남서", "서남서", "서", "서북서", "북서", "북북서"
    };

    /** Sunday first, as day_of_week. */
    static final String[] WEEKDAY = { "일", "월", "화", "수", "목", "금", "토" };

    /** as am_pm_kor */
    static final String AM = "오전";
    static final String PM = "오후";

    static final String[] TYPHOON = {
        "담레이", "하이쿠이", "기러기", "카이탁", "덴빈", "볼라벤", "산바", "즐라왓", "에위니아", "말릭시",
        "게미", "쁘라삐룬", "마리아", "손띤", "암필", "우쿵", "종다리", "산산", "야기", "리피",
        "버빙카", "풀라산", "솔릭", "시마론", "제비", "망쿳", "바리자트", "트라미"
    };

    private static final long NATION = 0x5EED0F0E1L;

    static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    static long seed(String text) {
        long h = 1125899906842597L;
        for (int i = 0; i < text.length(); i++) h = 31 * h + text.charAt(i);
        return mix(h);
    }

    /** 0..1, fixed for a seed and a knot */
    static double random(long seed, long knot) {
        return (mix(seed * 31 + knot) >>> 11) * 0x1.0p-53;
    }

    /** 0..1, changing smoothly from one knot (every step hours) to the next */
    static double noise(long seed, long hour, int step) {
        long knot = Math.floorDiv(hour, (long) step);
        double f = (hour - knot * step) / (double) step;
        f = f * f * (3 - 2 * f);
        return random(seed, knot) * (1 - f) + random(seed, knot + 1) * f;
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    static int round(double value) {
        return (int) Math.round(value);
    }

    /** The weather of one place (or sea area) at one hour. */
    static final class Obs {
        LocalDateTime mTime;
        double mCloud;      // 0..1; rain or snow from mWetFrom on
        double mWetFrom;
        double mTemp;
        int mCode;
        int mHumidity;
        int mRainChance;
        double mWindSpeed;
        int mDirection;
        int mDust;

        boolean wet() {
            return mCloud >= mWetFrom;
        }

        /** 0..1 within the wet range */
        double wetness() {
            return wet() ? (mCloud - mWetFrom) / (1 - mWetFrom) : 0;
        }

        String weather() {
            return WEATHER[mCode];
        }

        int temp() {
            return round(mTemp);
        }

        String windSpeed() {
            return String.format(Locale.ROOT, "%.1f", mWindSpeed);
        }

        String direction() {
            return DIRECTION[mDirection];
        }
    }

    static long hourIndex(LocalDateTime time) {
        return time.toEpochSecond(ZoneOffset.UTC) / 3600;
    }

    static int prevailingDirection(int month, long seed, long hour) {
        int base;
        if (month >= 11 || month <= 3) base = 14;
        else if (month >= 6 && month <= 8) base = 10;
        else base = (int) (noise(seed ^ 0xD1, hour, 12) * 16);
        return (base + round((noise(seed ^ 0xD2, hour, 4) - 0.5) * 4) + 16) % 16;
    }

    static Obs observe(Place place, LocalDateTime time) {
        long hour = hourIndex(time);
        int month = time.getMonthValue();
        int clock = time.getHour();
        long group = seed(place.mGroup);
        long code = seed(place.mCode);

        Obs obs = new Obs();
        obs.mTime = time;
        double cloud = 0.55 * noise(NATION, hour, 6) + 0.35 * noise(group, hour, 6) + 0.10 * noise(code, hour, 3);
        obs.mCloud = clamp(0.5 + (cloud - 0.5) * 1.9, 0, 1);
        obs.mWetFrom = 1 - place.mWet / 100 * 0.5;

        double season = place.mTempMean - place.mTempAmp * Math.cos(2 * Math.PI * (time.getDayOfYear() - 16) / 365.25);
        double anomaly = (noise(group ^ 0xA11, hour, 36) - 0.5) * 6;
        double daily = place.mDayRange / 2 * Math.cos(2 * Math.PI * (clock - 15) / 24.0) * (1 - 0.5 * obs.mCloud);
        double local = ((code & 0xF) - 7.5) / 15.0;
        obs.mTemp = season + anomaly + daily + local - (obs.wet() ? 1.5 : 0);

        double humidity = 45 + 45 * obs.mCloud + 8 * Math.cos(2 * Math.PI * (clock - 4) / 24.0);
        if (month >= 6 && month <= 9) humidity += 12;
        else if (month == 12 || month <= 2) humidity -= 8;
        obs.mHumidity = round(clamp(humidity, 15, 99));
        if (obs.wet()) obs.mHumidity = Math.max(obs.mHumidity, 85);

        obs.mRainChance = rainChance(obs.mCloud, obs.mWetFrom);
        obs.mWindSpeed = Math.round((place.mWind * (0.5 + noise(code ^ 0xB1, hour, 3)) + 1.2 * obs.mCloud) * 10) / 10.0;
        obs.mDirection = prevailingDirection(month, group, hour);

        double dustSeason = (month >= 3 && month <= 5) ? 1.4 : (month == 12 || month <= 2) ? 1.2 : (month >= 7 && month <= 9) ? 0.7 : 1.0;
        obs.mDust = round(place.mDust * dustSeason * (0.5 + 1.1 * noise(group ^ 0xD0, hour, 24)) * (obs.wet() ? 0.6 : 1));

        obs.mCode = landCode(obs, month, clock);
        return obs;
    }

    /** KMA-style chance of rain in steps of 10, at most 90 (the hourly rain icons go to 90). */
    static int rainChance(double cloud, double wetFrom) {
        double chance = (cloud >= wetFrom)
                ? 60 + (cloud - wetFrom) / (1 - wetFrom) * 30
                : Math.max(0, (cloud - 0.35) / (wetFrom - 0.35)) * 50;
        return (int) clamp(Math.round(chance / 10) * 10, 0, 90);
    }

    static int landCode(Obs obs, int month, int clock) {
        double cloud = obs.mCloud;
        if (obs.wet()) {
            double wetness = obs.wetness();
            if (obs.mTemp <= -1) return (wetness < 0.35) ? 12 : (wetness < 0.75) ? 13 : 11;
            if (obs.mTemp <= 0.5) return 9;
            if (obs.mTemp <= 2.5) return 8;
            if (wetness < 0.35) return 6;
            boolean summer = month >= 6 && month <= 9;
            if (summer && wetness >= 0.75) return 10;
            if (summer && clock >= 12 && clock <= 18) return 7;
            return 5;
        }
        if (cloud < 0.55) {
            if (month >= 3 && month <= 5 && obs.mDust >= 150) return 15;
            if (obs.mDust > 80) return 16;
            if (clock >= 4 && clock <= 8 && obs.mHumidity >= 90) return (cloud < 0.3) ? 14 : 17;
        }
        if (cloud < 0.3) return 1;
        if (cloud < 0.55) return 2;
        if (cloud < 0.75) return 3;
        return 4;
    }

    static Obs observe(Sea sea, LocalDateTime time) {
        long hour = hourIndex(time);
        long code = seed(sea.mCode);
        Obs obs = new Obs();
        obs.mTime = time;
        obs.mCloud = clamp(0.5 + (0.6 * noise(NATION, hour, 6) + 0.4 * noise(code, hour, 6) - 0.5) * 1.9, 0, 1);
        obs.mWetFrom = 0.8;
        int month = time.getMonthValue();
        obs.mTemp = 14 - 11 * Math.cos(2 * Math.PI * (time.getDayOfYear() - 16) / 365.25);
        obs.mWindSpeed = sea.mWind * (0.6 + 0.8 * noise(code ^ 0x51, hour, 6)) + 3 * obs.mCloud;
        obs.mDirection = prevailingDirection(month, code, hour);
        obs.mRainChance = rainChance(obs.mCloud, obs.mWetFrom);
        obs.mHumidity = 80;
        obs.mCode = landCode(obs, month, time.getHour());
        return obs;
    }

    /** "a~b" wave height in m for a sea area at one hour */
    static double[] wave(Sea sea, Obs obs) {
        double low = Math.max(0.5, Math.round(sea.mWave * (0.5 + obs.mWindSpeed / sea.mWind * 0.6) * 2) / 2.0);
        return new double[] { low, low + ((sea.mWave >= 1) ? 1.0 : 0.5) };
    }

    /** rain (water) of one hour in mm */
    static double rainMm(Obs obs) {
        return obs.wetness() * 10;
    }

    /** fresh snow of one hour in cm, when it snows */
    static double snowCm(Obs obs) {
        return (obs.wet() && obs.mTemp <= 0) ? obs.wetness() * 1.5 : 0;
    }

    static String range(double[] range) {
        return String.format(Locale.ROOT, "%.1f~%.1f", range[0], range[1]);
    }

    /** {sunrise, sunset} in minutes after midnight, Korean time (NOAA's approximation). */
    static int[] sun(double lat, double lng, LocalDate date) {
        double g = 2 * Math.PI / 365 * (date.getDayOfYear() - 1);
        double eqtime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double phi = Math.toRadians(lat);
        double ha = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl))
                - Math.tan(phi) * Math.tan(decl)));
        int rise = round(720 - 4 * (lng + ha) - eqtime) + 540;
        int set = round(720 - 4 * (lng - ha) - eqtime) + 540;
        return new int[] { rise, set };
    }

    static String clock(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    // ------------------------------------------------------------------ documents

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final DateTimeFormatter PURE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    /** "y/m/d week", the date form the screens read */
    static String date(LocalDate day) {
        return SLASH.format(day) + " " + WEEKDAY[day.getDayOfWeek().getValue() % 7];
    }

    /** "M월 d일(week)" for sentences */
    static String says(LocalDate day) {
        return day.getMonthValue() + "월 " + day.getDayOfMonth() + "일(" + WEEKDAY[day.getDayOfWeek().getValue() % 7] + ")";
    }

    static final class Weather {
        private final Data mData;
        private final LocalDateTime mNow;   // the hour of the request, Seoul time
        private final LocalDate mToday;

        Weather(Data data, LocalDateTime now) {
            mData = data;
            mNow = now.truncatedTo(ChronoUnit.HOURS);
            mToday = mNow.toLocalDate();
        }

        private StringBuilder xml() {
            return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        }

        private static void tag(StringBuilder b, String name, Object value) {
            b.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
        }

        /** lowest and highest temperature, highest chance of rain over [from, from+hours) */
        private int[] span(Place place, LocalDateTime from, int hours) {
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE, rain = 0;
            for (int i = 0; i < hours; i++) {
                Obs obs = observe(place, from.plusHours(i));
                low = Math.min(low, obs.temp());
                high = Math.max(high, obs.temp());
                rain = Math.max(rain, obs.mRainChance);
            }
            return new int[] { low, high, rain };
        }

        // -------------------------------------------------------------- Main_<code>.xml

        String main(Place place) {
            StringBuilder b = xml();
            b.append("<Main>\n");
            b.append("<Info time=\"").append(TIME.format(mNow)).append("\">");
            tag(b, "Area", place.mTown);
            tag(b, "A_code", place.mCode);
            b.append("</Info>\n");

            Obs now = observe(place, mNow);
            int[] sun = sun(place.mLat, place.mLng, mToday);
            b.append("<Now>");
            tag(b, "date", date(mToday));
            tag(b, "date2", mNow.getHour());
            tag(b, "code", now.mCode);
            tag(b, "wea", now.weather());
            tag(b, "n_t", now.temp());
            tag(b, "f_t", feel(now));
            tag(b, "n_h", now.mHumidity);
            tag(b, "n_s", now.windSpeed());
            tag(b, "n_d", now.direction());
            tag(b, "n_rain", rain(now));
            tag(b, "n_pm", observe(place, mNow.minusHours(1)).mDust);
            tag(b, "n_pmtime", TIME.format(mNow.minusHours(1)));
            tag(b, "s_s", clock(sun[0]));
            tag(b, "s_r", clock(sun[1]));
            b.append("</Now>\n");

            // Daily_1..12: dawn, morning, afternoon and night of today and the next two days
            int index = 1;
            for (int day = 0; day < 3; day++) {
                for (int part = 0; part < 4; part++) {
                    LocalDateTime from = mToday.plusDays(day).atTime(part * 6, 0);
                    Obs obs = observe(place, from.plusHours(3));
                    int[] span = span(place, from, 6);
                    b.append("<Daily_").append(index).append('>');
                    tag(b, "date", date(from.toLocalDate()));
                    tag(b, "code", obs.mCode);
                    tag(b, "wea", obs.weather());
                    tag(b, "t_low", span[0]);
                    tag(b, "t_high", span[1]);
                    tag(b, "p_rain", span[2]);
                    b.append("</Daily_").append(index).append(">\n");
                    index++;
                }
            }

            // Time_n: every three hours from the current slot to the end of the day after tomorrow
            LocalDateTime slot = mNow.withHour(mNow.getHour() / 3 * 3);
            LocalDateTime end = mToday.plusDays(2).atTime(21, 0);
            for (index = 1; !slot.isAfter(end); index++, slot = slot.plusHours(3)) {
                Obs obs = observe(place, slot);
                b.append("<Time_").append(index).append('>');
                tag(b, "date", date(slot.toLocalDate()));
                tag(b, "date2", slot.getHour());
                tag(b, "code", obs.mCode);
                tag(b, "wea", obs.weather());
                tag(b, "t", obs.temp());
                tag(b, "p_rain", obs.mRainChance);
                tag(b, "n_d", obs.direction());
                tag(b, "n_s", obs.windSpeed());
                tag(b, "n_h", obs.mHumidity);
                b.append("</Time_").append(index).append(">\n");
            }

            // Week_0..9: today and the nine days after, morning and afternoon
            List<int[]> week = new ArrayList<int[]>();
            for (int day = 0; day < 10; day++) {
                LocalDate date = mToday.plusDays(day);
                Obs am = observe(place, date.atTime(9, 0));
                Obs pm = observe(place, date.atTime(15, 0));
                int[] morning = span(place, date.atStartOfDay(), 12);
                int[] afternoon = span(place, date.atTime(12, 0), 12);
                int[] days = sun(place.mLat, place.mLng, date);
                b.append("<Week_").append(day).append('>');
                tag(b, "date", date(date));
                tag(b, "code_A", am.mCode);
                tag(b, "code_P", pm.mCode);
                tag(b, "wea_A", am.weather());
                tag(b, "wea_P", pm.weather());
                tag(b, "t_low", Math.min(morning[0], afternoon[0]));
                tag(b, "t_high", Math.max(morning[1], afternoon[1]));
                tag(b, "p_rain", morning[2]);
                tag(b, "p_rain2", afternoon[2]);
                tag(b, "s_s", clock(days[0]));
                tag(b, "s_r", clock(days[1]));
                b.append("</Week_").append(day).append(">\n");
                week.add(new int[] { Math.min(morning[0], afternoon[0]), Math.max(morning[1], afternoon[1]),
                        Math.max(morning[2], afternoon[2]), am.wet() || pm.wet() ? 1 : 0 });
            }
            b.append("<Week_GC>");
            tag(b, "gc", weekSays(week));
            b.append("</Week_GC>\n");

            life(b, place, now);
            b.append("</Main>\n");
            return b.toString();
        }

        private int feel(Obs obs) {
            double t = obs.mTemp, v = obs.mWindSpeed * 3.6;
            if (t <= 10 && v >= 4.8) {
                double p = Math.pow(v, 0.16);
                return round(13.12 + 0.6215 * t - 11.37 * p + 0.3965 * t * p);
            }
            if (t >= 27) return round(t + (obs.mHumidity - 40) * 0.1);
            return obs.temp();
        }

        /** rain of the last hour, "mm", with fresh snow in "(cm)" when it snows */
        private String rain(Obs obs) {
            if (!obs.wet()) return "0mm";
            int mm = Math.max(1, round(rainMm(obs)));
            if (obs.mTemp <= 0) return mm + "mm(" + Math.max(1, round(snowCm(obs))) + "cm)";
            return mm + "mm";
        }

        private String weekSays(List<int[]> week) {
            StringBuilder wet = new StringBuilder();
            int low = Integer.MAX_VALUE, lowTop = Integer.MIN_VALUE, high = Integer.MAX_VALUE, highTop = Integer.MIN_VALUE;
            for (int day = 0; day < week.size(); day++) {
                int[] w = week.get(day);
                low = Math.min(low, w[0]);
                lowTop = Math.max(lowTop, w[0]);
                high = Math.min(high, w[1]);
                highTop = Math.max(highTop, w[1]);
                if (w[3] == 1) {
                    if (wet.length() > 0) wet.append(", ");
                    wet.append(says(mToday.plusDays(day)));
                }
            }
            String sky = (wet.length() == 0)
                    ? "앞으로 열흘 동안 비나 눈 소식 없이 대체로 맑거나 구름 많겠습니다."
                    : "앞으로 열흘 동안 " + wet + "에 비나 눈 소식이 있겠습니다.";
            return sky + " 아침 최저기온은 " + low + "~" + lowTop + "도, 낮 최고기온은 " + high + "~" + highTop + "도로 예상됩니다.";
        }

        /** j_n_<k>, j_j_<k> (0..100) and j_t_<k> for k = umbrella, carwash, outing, UV, washing */
        private void life(StringBuilder b, Place place, Obs now) {
            int[] today = span(place, mNow, Math.max(1, 24 - mNow.getHour()));
            int[] twoDays = span(place, mNow, 48);
            Obs noon = observe(place, mToday.atTime(13, 0));

            int umbrella = today[2];
            int carwash = 100 - twoDays[2];
            int outing = round(clamp(100 - Math.abs(today[1] - 22) * 4 - today[2] * 0.6 - Math.max(0, now.mDust - 50) * 0.5, 0, 100));
            double uvIndex = (6 + 4 * Math.cos(2 * Math.PI * (mToday.getDayOfYear() - 172) / 365.25)) * (1 - 0.7 * noon.mCloud);
            int uv = round(clamp(uvIndex * 10, 0, 100));
            int washing = round(clamp(110 - noon.mHumidity * 0.7 - noon.mRainChance * 0.6 + noon.mWindSpeed * 3, 0, 100));

            String[] titles = { "우산", "세차", "나들이", "자외선", "빨래" };
            int[] values = { umbrella, carwash, outing, uv, washing };
            String[] texts = {
                (umbrella >= 60) ? "외출할 때 우산을 꼭 챙기세요." : (umbrella >= 30) ? "작은 우산을 챙기면 좋겠습니다." : "우산은 필요 없겠습니다.",
                (carwash >= 70) ? "세차하기 좋은 날입니다." : (carwash >= 40) ? "세차는 하루 이틀 미루는 것이 좋겠습니다." : "비 소식이 있어 세차를 권하지 않습니다.",
                (outing >= 70) ? "나들이하기 좋은 날씨입니다." : (outing >= 40) ? "가벼운 나들이는 괜찮겠습니다." : "오늘은 실내 활동을 권합니다.",
                (uv >= 80) ? "매우 높음: 한낮에는 외출을 삼가세요." : (uv >= 60) ? "높음: 모자와 자외선 차단제를 챙기세요." : (uv >= 30) ? "보통: 오래 밖에 있으면 자외선 차단제를 바르세요." : "낮음: 자외선 걱정은 없겠습니다.",
                (washing >= 70) ? "빨래가 잘 마르겠습니다." : (washing >= 40) ? "빨래는 실내에서 말리는 것이 좋겠습니다." : "빨래하기 좋지 않은 날입니다."
            };
            for (int i = 0; i < titles.length; i++) {
                tag(b, "j_n_" + (i + 1), titles[i]);
                tag(b, "j_j_" + (i + 1), values[i]);
                tag(b, "j_t_" + (i + 1), texts[i]);
                b.append('\n');
            }
        }

        // -------------------------------------------------------------- Map_all.xml

        String map() {
            StringBuilder b = xml();
            b.append("<Map>\n");
            for (Place place : mData.mPlaces.values()) {
                if (place.mGroup.isEmpty()) continue;
                Obs now = observe(place, mNow);
                b.append("<Info time=\"").append(TIME.format(mNow)).append("\">");
                tag(b, "Area_W", place.mGroup);
                tag(b, "Code", place.mCode);
                tag(b, "Area", place.mTown);
                b.append("<Now>");
                tag(b, "code", now.mCode);
                tag(b, "wea", now.weather());
                tag(b, "n_t", now.temp());
                b.append("</Now>");
                // Daily1..4: today and tomorrow, morning (lowest) and afternoon (highest)
                int index = 1;
                for (int day = 0; day < 2; day++) {
                    LocalDate date = mToday.plusDays(day);
                    for (int half = 0; half < 2; half++) {
                        Obs obs = observe(place, date.atTime(half == 0 ? 9 : 15, 0));
                        int[] span = span(place, date.atTime(half * 12, 0), 12);
                        b.append("<Daily").append(index).append('>');
                        tag(b, "date", date(date) + " " + (half == 0 ? AM : PM));
                        tag(b, "code", obs.mCode);
                        tag(b, "wea", obs.weather());
                        tag(b, "ta", half == 0 ? span[0] : span[1]);
                        b.append("</Daily").append(index).append('>');
                        index++;
                    }
                }
                b.append("</Info>\n");
            }
            b.append("</Map>\n");
            return b.toString();
        }

        // -------------------------------------------------------------- Sea_<code>.xml

        String sea(Sea sea) {
            StringBuilder b = xml();
            b.append("<Sea time=\"").append(TIME.format(mNow)).append("\">");
            tag(b, "Area", sea.mName);
            tag(b, "A_code", sea.mCode);
            b.append('\n');
            int index = 0;
            // half days (with AM/PM in the date) from the current one to the day after tomorrow
            for (int half = (mNow.getHour() < 12) ? 0 : 1; half < 6; half++) {
                LocalDate date = mToday.plusDays(half / 2);
                Obs obs = observe(sea, date.atTime(half % 2 == 0 ? 9 : 15, 0));
                b.append("<Daily").append(index).append('>');
                tag(b, "date", date(date) + " " + (half % 2 == 0 ? AM : PM));
                tag(b, "code", obs.mCode);
                tag(b, "wd", obs.direction());
                tag(b, "ws", round(obs.mWindSpeed * 0.8) + "~" + round(obs.mWindSpeed * 0.8 + 4));
                tag(b, "wh", range(wave(sea, obs)));
                b.append("</Daily").append(index).append(">\n");
                index++;
            }
            // whole days after that (no AM/PM in the date)
            for (int day = 3; day < 8; day++, index++) {
                LocalDate date = mToday.plusDays(day);
                Obs am = observe(sea, date.atTime(9, 0));
                Obs pm = observe(sea, date.atTime(15, 0));
                double[] waveAm = wave(sea, am), wavePm = wave(sea, pm);
                b.append("<Daily").append(index).append('>');
                tag(b, "date", date(date));
                tag(b, "code", am.mCode);
                tag(b, "code2", pm.mCode);
                tag(b, "wh", range(new double[] { Math.min(waveAm[0], wavePm[0]), Math.max(waveAm[1], wavePm[1]) }));
                b.append("</Daily").append(index).append(">\n");
            }
            b.append("</Sea>\n");
            return b.toString();
        }

        // -------------------------------------------------------------- news

        /** the latest forecast issue (05, 11 or 17 o'clock) at or before the given hour */
        private LocalDateTime issue(LocalDateTime time) {
            int hour = time.getHour();
            if (hour >= 17) return time.withHour(17);
            if (hour >= 11) return time.withHour(11);
            if (hour >= 5) return time.withHour(5);
            return time.minusDays(1).withHour(17);
        }

        /** {title, contents} of the forecast news for a day */
        private String[] newsFor(LocalDate day) {
            List<String> wet = new ArrayList<String>();
            StringBuilder highs = new StringBuilder();
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            int cloudy = 0;
            List<Place> regions = mData.regions();
            for (Place place : regions) {
                int[] span = span(place, day.atStartOfDay(), 24);
                Obs afternoon = observe(place, day.atTime(15, 0));
                if (span[2] >= 60) wet.add(place.mRegion);
                if (afternoon.mCode >= 3) cloudy++;
                low = Math.min(low, span[1]);
                high = Math.max(high, span[1]);
                if (highs.length() > 0) highs.append(", ");
                highs.append(place.mRegion).append(' ').append(span[1]).append("도");
            }
            String sky = !wet.isEmpty() ? join(wet) + " 비나 눈 소식"
                    : (cloudy * 2 > regions.size()) ? "전국 구름 많음" : "전국 대체로 맑음";
            String title = "[날씨] " + says(day) + " " + sky + ", 낮 최고 " + low + "~" + high + "도";
            String contents = says(day) + " 낮 최고기온은 " + highs + "로 예상됩니다. "
                    + (wet.isEmpty() ? "비나 눈 소식은 없겠습니다." : join(wet) + "에는 비나 눈이 오는 곳이 있겠습니다.");
            return new String[] { title, contents };
        }

        private String join(List<String> names) {
            StringBuilder b = new StringBuilder();
            for (String name : names) {
                if (b.length() > 0) b.append(", ");
                b.append(name);
            }
            return b.toString();
        }

        /** News.dat: "$key = 'value';" lines */
        String news() {
            LocalDateTime issued = issue(mNow);
            String[] news = newsFor(issued.toLocalDate());
            return "$title = '" + news[0] + "';\n"
                    + "$regdate = '" + SECONDS.format(issued) + "';\n"
                    + "$contents = '" + news[1] + "';\n";
        }

        /** newsList.php: the last five forecast news, newest first */
        String newsList() {
            StringBuilder b = new StringBuilder("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
            LocalDateTime issued = issue(mNow);
            for (int i = 0; i < 5; i++) {
                String[] news = newsFor(issued.toLocalDate());
                b.append("$title_").append(i).append(" = '").append(news[0]).append("';\n");
                b.append("$contents_").append(i).append(" = '").append(news[1]).append("';\n");
                b.append("$regdate_").append(i).append(" = '").append(SECONDS.format(issued)).append("';\n");
                issued = issue(issued.minusHours(1));
            }
            return b.toString();
        }

        // -------------------------------------------------------------- Tukbo_content.xml

        String tukbo() {
            Map<String, List<String>> warnings = new LinkedHashMap<String, List<String>>();
            int month = mNow.getMonthValue();
            for (Place place : mData.regions()) {
                int[] span = span(place, mToday.atStartOfDay(), 24);
                double wind = 0, rain = 0, snow = 0;
                for (int hour = 0; hour < 24; hour++) {
                    Obs obs = observe(place, mToday.atTime(hour, 0));
                    wind = Math.max(wind, obs.mWindSpeed);
                    rain += rainMm(obs);
                    snow += snowCm(obs);
                }
                Obs afternoon = observe(place, mToday.atTime(15, 0));
                if (span[1] >= 33) warn(warnings, "폭염주의보", place);
                if (span[0] <= -12) warn(warnings, "한파주의보", place);
                // the day's rain and fresh snow against the advisory levels (110 mm, 5 cm)
                if (rain >= 110) warn(warnings, "호우주의보", place);
                if (snow >= 5) warn(warnings, "대설주의보", place);
                if (wind >= 14) warn(warnings, "강풍주의보", place);
                if (!afternoon.wet() && afternoon.mHumidity <= 35 && (month <= 5 || month >= 10)) warn(warnings, "건조주의보", place);
            }
            for (Sea sea : mData.mSeas.values()) {
                Obs obs = observe(sea, mNow);
                if (wave(sea, obs)[1] >= 4) warn(warnings, "풍랑주의보", sea.mName);
            }

            StringBuilder b = xml();
            b.append("<Tukbo time=\"").append(TIME.format(mNow)).append("\">");
            List<String> kinds = new ArrayList<String>(warnings.keySet());
            List<String> areas = new ArrayList<String>();
            for (List<String> list : warnings.values()) {
                for (String area : list) if (!areas.contains(area)) areas.add(area);
            }
            String when = DateTimeFormatter.ofPattern("yyyy년 MM월 dd일 HH시").format(mNow) + " 발표";
            if (kinds.isEmpty()) {
                tag(b, "t_n", "현재 발효 중인 기상특보 없음");
                tag(b, "t_t", when);
                tag(b, "t_a", "대상지역 : 없음");
                tag(b, "t_c", "현재 발효 중인 기상특보가 없습니다.");
            } else {
                tag(b, "t_n", kinds.get(0) + " 발효 중" + (kinds.size() > 1 ? " 외 " + (kinds.size() - 1) + "건" : ""));
                tag(b, "t_t", when);
                tag(b, "t_a", "대상지역 : " + join(areas));
                tag(b, "t_c", "현재 발효 중인 기상특보는 " + join(kinds) + "입니다.");
                for (int i = 0; i < kinds.size(); i++) {
                    tag(b, "t_" + i, "o " + kinds.get(i) + " : " + join(warnings.get(kinds.get(i))));
                }
            }
            b.append("</Tukbo>\n");
            return b.toString();
        }

        private void warn(Map<String, List<String>> warnings, String kind, Place place) {
            warn(warnings, kind, place.mRegion);
        }

        private void warn(Map<String, List<String>> warnings, String kind, String area) {
            List<String> list = warnings.get(kind);
            if (list == null) {
                list = new ArrayList<String>();
                warnings.put(kind, list);
            }
            list.add(area);
        }

        // -------------------------------------------------------------- Typhoon.xml

        String typhoon() {
            // issued every three hours
            LocalDateTime issued = mNow.withHour(mNow.getHour() / 3 * 3);
            StringBuilder b = xml();
            b.append("<Data time=\"").append(TIME.format(issued)).append("\"><Typhoon>");
            int month = issued.getMonthValue();
            if (month >= 6 && month <= 10) {
                int number = (issued.getDayOfYear() - 152) / 8 + 1;
                long hour = hourIndex(issued);
                double lat = 15 + (hour % 96) / 96.0 * 17;
                double lng = 135 - (hour % 96) / 96.0 * 10;
                tag(b, "name", "제" + number + "호 태풍 " + TYPHOON[(number - 1) % TYPHOON.length]);
                tag(b, "tm", PURE.format(issued));
                tag(b, "lat", String.format(Locale.ROOT, "%.1f", lat));
                tag(b, "lon", String.format(Locale.ROOT, "%.1f", lng));
                tag(b, "pres", 985 - number % 5 * 5);
                tag(b, "ws", 25 + number % 5 * 3);
            } else {
                tag(b, "name", "현재 발생한 태풍 없음");
                tag(b, "tm", PURE.format(issued));
            }
            b.append("</Typhoon></Data>\n");
            return b.toString();
        }
    }
}
