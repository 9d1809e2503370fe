// Stand-in for the transit web service that the app calls (the real one can't be had here). A small
// working HTTP server on this machine's loopback, port 80 for http and 443 for https (with a
// certificate for transit.app.example that keytool makes at start). Every answer is computed from
// stubs/transit-data.json and from what each device (the Device header) has sent: its favorites,
// route exclusions, messages given, requests and donations, kept while the server runs.
// Run it alone: mvn -q compile exec:java (see the README), or tests start it in their JVM.
package transit.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransitServiceStandIn implements HttpHandler {
    private static final int PAGE = 10;
    private static boolean started;

    private final JSONObject data;
    private final Map<Integer, JSONObject> stops = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> routes = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> agencies = new LinkedHashMap<>();
    private final List<Trip> trips = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** One expanded trip: a route, a direction and a calendar, with a time at each of its stops. */
    static final class Trip {
        int key, route, direction, calendar;
        String headsign, directionName;
        List<Integer> stops = new ArrayList<>();
        List<Integer> minutes = new ArrayList<>();
    }

    /** What the service holds for one device. */
    static final class Device {
        String info;
        long registered = System.currentTimeMillis();
        int requests;
        Set<Integer> favorites = new LinkedHashSet<>();
        Set<String> excludes = new LinkedHashSet<>();
        Set<Integer> messagesGiven = new LinkedHashSet<>();
        List<JSONObject> transactions = new ArrayList<>();
    }

    /** A trip passing a stop at a time on a date. */
    static final class Visit {
        Trip trip;
        int minutes;
        Calendar day;
        boolean nextDay;
    }

    public static void main(String[] args) throws Exception {
        if (!start()) {
            System.out.println("transit service stand-in: the ports are taken; it is already up");
        }
    }

    /** Starts the stand-in once; false when another process already serves the ports. */
    public static synchronized boolean start() throws Exception {
        if (started) {
            return true;
        }
        TransitServiceStandIn service = new TransitServiceStandIn(new JSONObject(new String(
                Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/transit-data.json"))), StandardCharsets.UTF_8)));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        } catch (BindException e) {
            return false;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", service);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        started = true;
        System.out.println("transit service stand-in: listening on 127.0.0.1:80 and :443");
        return true;
    }

    /** The TLS key for transit.app.example, made by keytool in the trust-store file the app's JVM names. */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/stand-in.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        if (!new File(path).exists()) {
            new File(path).getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "transit", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=transit.app.example", "-ext", "SAN=dns:transit.app.example",
                    "-storetype", "PKCS12", "-keystore", path, "-storepass", new String(password), "-keypass", new String(password))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + path);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    TransitServiceStandIn(JSONObject data) throws JSONException {
        this.data = data;
        index(data.getJSONArray("stops"), stops);
        index(data.getJSONArray("routes"), routes);
        index(data.getJSONArray("agencies"), agencies);
        for (JSONObject route : routes.values()) {
            JSONArray stopTimes = route.getJSONArray("stops");
            int total = stopTimes.getJSONArray(stopTimes.length() - 1).getInt(1);
            JSONArray patterns = route.getJSONArray("patterns");
            for (int p = 0; p < patterns.length(); p++) {
                JSONObject pattern = patterns.getJSONObject(p);
                for (int direction = 0; direction < 2; direction++) {
                    JSONObject dir = route.getJSONArray("directions").getJSONObject(direction);
                    int n = 0;
                    for (int start = minutes(pattern.getString("first")); start <= minutes(pattern.getString("last")); start += pattern.getInt("every")) {
                        Trip trip = new Trip();
                        trip.key = route.getInt("key") * 10000 + pattern.getInt("calendar") * 1000 + direction * 100 + n++;
                        trip.route = route.getInt("key");
                        trip.direction = direction;
                        trip.calendar = pattern.getInt("calendar");
                        trip.headsign = dir.getString("headsign");
                        trip.directionName = dir.getString("name");
                        for (int s = 0; s < stopTimes.length(); s++) {
                            JSONArray stopTime = stopTimes.getJSONArray(direction == 0 ? s : stopTimes.length() - 1 - s);
                            trip.stops.add(stopTime.getInt(0));
                            trip.minutes.add(start + (direction == 0 ? stopTime.getInt(1) : total - stopTime.getInt(1)));
                        }
                        trips.add(trip);
                    }
                }
            }
        }
    }

    private static void index(JSONArray items, Map<Integer, JSONObject> into) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            into.put(items.getJSONObject(i).getInt("key"), items.getJSONObject(i));
        }
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            answer = answer(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            status = 400;
            answer = JSONObject.quote("ERROR " + e.getMessage());
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String deviceId = String.valueOf(exchange.getRequestHeaders().getFirst("Device"));
        Device device = devices.computeIfAbsent(deviceId, k -> new Device());
        device.requests++;
        switch (method) {
        case "registerDevice":
            if (device.info == null) {
                StringBuilder info = new StringBuilder().append(1 + random.nextInt(9));
                for (int i = 0; i < 20; i++) {
                    info.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".charAt(random.nextInt(56)));
                }
                device.info = info.append(1 + random.nextInt(9)).toString();
            }
            return JSONObject.quote(device.info);
        case "getStops":
            return stopsPage(q, device, false);
        case "getFavorites":
            return stopsPage(q, device, true);
        case "lookupStop":
            return lookupStop(q);
        case "lookupRoute":
            return lookupRoute(q);
        case "getTripDetails":
            return tripDetails(q);
        case "getTripPoints":
            return tripPoints(q);
        case "getAllAgencyGroupsDistance":
            return agencyGroups(q);
        case "getAllAgencyInfo":
            return agencyInfo();
        case "addFavorite":
            if (!stops.containsKey(intParam(q, "_stop"))) {
                return JSONObject.quote("NOTFOUND");
            }
            device.favorites.add(intParam(q, "_stop"));
            return JSONObject.quote("OK");
        case "removeFavorite":
            device.favorites.remove(intParam(q, "_stop"));
            device.excludes.removeIf(e -> e.startsWith(q.get("_stop") + "|"));
            return JSONObject.quote("OK");
        case "addRouteExclude":
            device.excludes.add(q.get("_stop") + "|" + q.get("_route") + "|" + q.get("_tripheadsign") + "|" + q.get("_direction"));
            return JSONObject.quote("OK");
        case "removeAllRouteExcludes":
            device.excludes.removeIf(e -> e.startsWith(q.get("_stop") + "|"));
            return JSONObject.quote("OK");
        case "getNextMessage":
            return nextMessage(q, device);
        case "getInboxMessages":
            return inbox(q);
        case "getFAQ":
            return faqs(data.getJSONArray("faqs"));
        case "getDonationFAQ":
            return faqs(data.getJSONArray("donationFaqs"));
        case "getWhyDonateText":
            return "\"" + data.getString("whyDonate") + "\"";
        case "getDonationPurchasables":
            JSONArray purchasables = new JSONArray();
            for (int i = 0; i < data.getJSONArray("purchasables").length(); i++) {
                purchasables.put(purchasable(data.getJSONArray("purchasables").getJSONObject(i)));
            }
            return purchasables.toString();
        case "createTransaction":
            return createTransaction(exchange, device);
        case "getDeviceTransactions":
            return new JSONArray(device.transactions).toString();
        case "getDeviceLevel":
            return Integer.toString(level(device));
        case "getSummary":
            return "\"Registered " + new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new Date(device.registered))
                    + "<br>Favorite stops: " + device.favorites.size() + "<br>Donation level: " + level(device) + "\"";
        case "getMetrics":
            return "\"Requests made: " + device.requests + "<br>Messages read: " + device.messagesGiven.size()
                    + "<br>Route exclusions: " + device.excludes.size() + "<br>Donations: " + device.transactions.size() + "\"";
        default:
            throw new IllegalArgumentException("no such request: " + path);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String name) {
        return Integer.parseInt(q.getOrDefault(name, "0").trim());
    }

    private static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private int groupOf(JSONObject stop) throws JSONException {
        return agencies.get(stop.getInt("agency")).getInt("group");
    }

    private String routeTitle(JSONObject route) throws JSONException {
        return route.getString("long");
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", unpadded parts too. */
    private static Calendar dateTime(String text) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-M-d H:m:s", Locale.US).parse(text.trim()));
        return calendar;
    }

    private int calendarOf(Calendar day) throws JSONException {
        JSONArray calendars = data.getJSONArray("calendars");
        for (int i = 0; i < calendars.length(); i++) {
            JSONArray days = calendars.getJSONObject(i).getJSONArray("days");
            for (int d = 0; d < days.length(); d++) {
                if (days.getInt(d) == day.get(Calendar.DAY_OF_WEEK)) {
                    return calendars.getJSONObject(i).getInt("key");
                }
            }
        }
        return 0;
    }

    /** Whether a trip counts under the schedule's filters: route type group and picked route. */
    interface TripFilter {
        boolean accepts(Trip trip, int stopKey) throws JSONException;
    }

    /** The departures of the trips that pass the filter at a stop on a day, from a minute on. */
    private List<Visit> departures(int stopKey, Calendar day, int fromMinute, TripFilter filter) throws JSONException {
        List<Visit> visits = new ArrayList<>();
        int calendar = calendarOf(day);
        for (Trip trip : trips) {
            int at = trip.stops.indexOf(stopKey);
            if (trip.calendar == calendar && at >= 0 && at < trip.stops.size() - 1 && trip.minutes.get(at) >= fromMinute && filter.accepts(trip, stopKey)) {
                Visit visit = new Visit();
                visit.trip = trip;
                visit.minutes = trip.minutes.get(at);
                visit.day = day;
                visits.add(visit);
            }
        }
        visits.sort(Comparator.comparingInt(v -> v.minutes));
        return visits;
    }

    /** The next departure of each route and direction at a stop; the next day's when today has none left. */
    private List<Visit> nextTrips(int stopKey, Calendar when, TripFilter filter) throws JSONException {
        for (int offset = 0; offset < 2; offset++) {
            Calendar day = (Calendar) when.clone();
            day.add(Calendar.DATE, offset);
            Map<String, Visit> next = new LinkedHashMap<>();
            for (Visit visit : departures(stopKey, day, offset == 0 ? when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE) : 0, filter)) {
                visit.nextDay = offset == 1;
                next.putIfAbsent(visit.trip.route + "|" + visit.trip.direction, visit);
            }
            if (!next.isEmpty()) {
                return new ArrayList<>(next.values());
            }
        }
        return Collections.emptyList();
    }

    private JSONObject tripJson(Visit visit, int stopKey) throws JSONException {
        JSONObject route = routes.get(visit.trip.route);
        JSONObject json = new JSONObject();
        json.put("StopKey", stopKey);
        json.put("StopTime", String.format(Locale.US, "%02d:%02d:00", visit.minutes / 60, visit.minutes % 60));
        json.put("StopTimeMins", visit.minutes);
        json.put("StopCode", stops.get(stopKey).getString("code"));
        json.put("TripDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(visit.day.getTime()));
        json.put("IsNextDay", visit.nextDay);
        json.put("TripKey", visit.trip.key);
        json.put("CalendarAllKey", visit.trip.calendar);
        json.put("TripHeadsign", visit.trip.headsign);
        json.put("Direction", visit.trip.direction);
        json.put("DirectionString", visit.trip.directionName.isEmpty() ? "null" : visit.trip.directionName);
        json.put("RouteKey", visit.trip.route);
        json.put("RouteShortName", route.getString("short"));
        json.put("RouteLongName", route.getString("long"));
        json.put("RouteColor", route.getString("color"));
        json.put("RouteTypeGroup", route.getInt("type"));
        return json;
    }

    private JSONObject stopJson(JSONObject stop, double distance, List<Visit> visits) throws JSONException {
        JSONObject agency = agencies.get(stop.getInt("agency"));
        JSONObject json = new JSONObject();
        json.put("AgencyName", agency.getString("name"));
        json.put("AgencySubName", agency.getString("subName").isEmpty() ? "null" : agency.getString("subName"));
        json.put("StopKey", stop.getInt("key"));
        json.put("StopCode", stop.getString("code"));
        json.put("StopName", stop.getString("name"));
        json.put("StopLat", stop.getDouble("lat"));
        json.put("StopLon", stop.getDouble("lon"));
        json.put("Distance", distance);
        JSONArray trips = new JSONArray();
        for (Visit visit : visits) {
            trips.put(tripJson(visit, stop.getInt("key")));
        }
        json.put("Trips", trips);
        return json;
    }

    /** getStops and getFavorites: stops nearest the point, ten a page, each with its next trips. */
    private String stopsPage(Map<String, String> q, Device device, boolean favorites) throws Exception {
        final double lat = Double.parseDouble(q.get("_lat"));
        final double lon = Double.parseDouble(q.get("_long"));
        Calendar when = dateTime(q.get("_datetime"));
        int type = favorites ? 0 : intParam(q, "_routetypegroup");
        String qstop = q.getOrDefault("_qstop", "").trim();
        String qroute = q.getOrDefault("_qroute", "").trim();
        TripFilter filter = (trip, stopKey) -> {
            JSONObject route = routes.get(trip.route);
            return (type == 0 || route.getInt("type") == type)
                    && (qroute.isEmpty() || routeTitle(route).equalsIgnoreCase(qroute))
                    && !device.excludes.contains(stopKey + "|" + trip.route + "|" + trip.headsign + "|" + trip.direction);
        };
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject stop : stops.values()) {
            int key = stop.getInt("key");
            if (favorites ? !device.favorites.contains(key)
                    : groupOf(stop) != intParam(q, "_agencygroup") || (!qstop.isEmpty() && !stop.getString("name").equalsIgnoreCase(qstop))) {
                continue;
            }
            boolean served = favorites;
            for (Trip trip : trips) {
                served |= trip.stops.contains(key) && filter.accepts(trip, key);
            }
            if (served) {
                chosen.add(stop);
            }
        }
        chosen.sort(Comparator.comparingDouble(s -> distanceMiles(lat, lon, s.optDouble("lat"), s.optDouble("lon"))));
        JSONArray page = new JSONArray();
        int first = (Math.max(1, intParam(q, "_page")) - 1) * PAGE;
        for (int i = first; i < Math.min(first + PAGE, chosen.size()); i++) {
            JSONObject stop = chosen.get(i);
            page.put(stopJson(stop, distanceMiles(lat, lon, stop.getDouble("lat"), stop.getDouble("lon")), nextTrips(stop.getInt("key"), when, filter)));
        }
        return page.toString();
    }

    private String lookupStop(Map<String, String> q) throws JSONException {
        JSONArray found = new JSONArray();
        String text = q.getOrDefault("stop", "").trim().toLowerCase(Locale.US);
        for (JSONObject stop : stops.values()) {
            if (found.length() < PAGE && groupOf(stop) == intParam(q, "agencygroup") && stop.getString("name").toLowerCase(Locale.US).contains(text)) {
                found.put(new JSONObject().put("Title", stop.getString("name")).put("SubTitle", agencies.get(stop.getInt("agency")).getString("name")));
            }
        }
        return found.toString();
    }

    private String lookupRoute(Map<String, String> q) throws JSONException {
        JSONArray found = new JSONArray();
        String text = q.getOrDefault("route", "").trim().toLowerCase(Locale.US);
        for (JSONObject route : routes.values()) {
            String names = (route.getString("short") + " " + route.getString("long")).toLowerCase(Locale.US);
            if (found.length() < PAGE && agencies.get(route.getInt("agency")).getInt("group") == intParam(q, "agencygroup") && names.contains(text)) {
                found.put(new JSONObject().put("Title", routeTitle(route))
                        .put("SubTitle", route.getString("short").isEmpty() ? "" : "Route " + route.getString("short")));
            }
        }
        return found.toString();
    }

    private Trip trip(Map<String, String> q) {
        int key = intParam(q, "_trip");
        for (Trip trip : trips) {
            if (trip.key == key) {
                return trip;
            }
        }
        throw new IllegalArgumentException("no trip " + key);
    }

    private static String hhmmss(int minutes) {
        return String.format(Locale.US, "%02d:%02d:00", minutes / 60, minutes % 60);
    }

    /** The stop with the one trip, and that route's past and upcoming times at the stop that day. */
    private String tripDetails(Map<String, String> q) throws Exception {
        final Trip chosen = trip(q);
        int stopKey = intParam(q, "_stop");
        Calendar when = dateTime(q.get("_datetime"));
        int minute = when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE);
        JSONArray past = new JSONArray();
        JSONArray upcoming = new JSONArray();
        Visit visit = null;
        for (Visit v : departures(stopKey, when, 0, (trip, key) -> trip.route == chosen.route && trip.direction == chosen.direction)) {
            (v.minutes < minute ? past : upcoming).put(hhmmss(v.minutes));
            if (v.trip == chosen) {
                visit = v;
            }
        }
        List<Visit> visits = new ArrayList<>();
        if (visit != null) {
            visits.add(visit);
        }
        return new JSONObject().put("Stop", stopJson(stops.get(stopKey), 0, visits)).put("Past", past).put("Upcoming", upcoming).toString();
    }

    private String tripPoints(Map<String, String> q) throws JSONException {
        Trip trip = trip(q);
        JSONArray points = new JSONArray();
        for (int i = 0; i < trip.stops.size(); i++) {
            JSONObject stop = stops.get(trip.stops.get(i));
            points.put(new JSONObject().put("StopKey", stop.getInt("key")).put("StopName", stop.getString("name"))
                    .put("ArrivalTime", hhmmss(trip.minutes.get(i))).put("StopLat", stop.getDouble("lat")).put("StopLon", stop.getDouble("lon")));
        }
        return points.toString();
    }

    private String agencyGroups(Map<String, String> q) throws JSONException {
        final double lat = Double.parseDouble(q.get("_lat"));
        final double lon = Double.parseDouble(q.get("_long"));
        List<JSONObject> groups = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray("agencyGroups").length(); i++) {
            groups.add(data.getJSONArray("agencyGroups").getJSONObject(i));
        }
        groups.sort(Comparator.comparingDouble(g -> distanceMiles(lat, lon, g.optDouble("lat"), g.optDouble("lon"))));
        JSONArray answer = new JSONArray();
        for (JSONObject group : groups) {
            answer.put(new JSONObject().put("AgencyGroupKey", group.getInt("key")).put("AgencyGroupName", group.getString("name")));
        }
        return answer.toString();
    }

    /** A time on the service's scale: standard time, 1969 years ahead; the app takes both back off. */
    private static long ticks(String time) throws Exception {
        Calendar calendar = dateTime(time);
        calendar.add(Calendar.MILLISECOND, -calendar.get(Calendar.DST_OFFSET));
        calendar.add(Calendar.YEAR, 1969);
        return calendar.getTimeInMillis();
    }

    private String agencyInfo() throws Exception {
        JSONArray answer = new JSONArray();
        for (JSONObject agency : agencies.values()) {
            int records = 0;
            for (Trip trip : trips) {
                records += routes.get(trip.route).getInt("agency") == agency.getInt("key") ? trip.stops.size() : 0;
            }
            answer.put(new JSONObject().put("AgencyKey", agency.getInt("key")).put("AgencyName", agency.getString("name"))
                    .put("LineCount", records).put("AgencyLastUpdate", ticks(agency.getString("lastUpdate"))));
        }
        return answer.toString();
    }

    private List<JSONObject> messages(Map<String, String> q) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray("messages").length(); i++) {
            JSONObject message = data.getJSONArray("messages").getJSONObject(i);
            if (message.getInt("group") == 0 || message.getInt("group") == intParam(q, "_agencygroup")) {
                list.add(message);
            }
        }
        list.sort(Comparator.comparing(m -> m.optString("time")));
        return list;
    }

    private static JSONObject messageJson(JSONObject message) throws Exception {
        return new JSONObject().put("MessageKey", message.getInt("key")).put("Type", message.getString("type"))
                .put("Header", message.getString("header")).put("HeaderTextColor", message.getString("headerTextColor"))
                .put("HeaderBackgroundColor", message.getString("headerBackgroundColor")).put("Message", message.getString("message"))
                .put("Respondable", false).put("TimeCreated", ticks(message.getString("time")));
    }

    /** The oldest message this device has not been given, agency alerts left out when _notype is 1. */
    private String nextMessage(Map<String, String> q, Device device) throws Exception {
        for (JSONObject message : messages(q)) {
            if (!device.messagesGiven.contains(message.getInt("key"))
                    && !(intParam(q, "_notype") == 1 && message.getString("type").equals("AGENCYALERT"))) {
                device.messagesGiven.add(message.getInt("key"));
                return messageJson(message).toString();
            }
        }
        return new JSONObject().put("MessageKey", 0).toString();
    }

    private String inbox(Map<String, String> q) throws Exception {
        List<JSONObject> list = messages(q);
        Collections.reverse(list);
        JSONArray answer = new JSONArray();
        for (JSONObject message : list) {
            answer.put(messageJson(message));
        }
        return answer.toString();
    }

    private static String faqs(JSONArray faqs) throws JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < faqs.length(); i++) {
            JSONObject faq = faqs.getJSONObject(i);
            answer.put(new JSONObject().put("FAQKey", faq.getInt("key")).put("Q", faq.getString("q")).put("A", faq.getString("a")));
        }
        return answer.toString();
    }

    private static JSONObject purchasable(JSONObject item) throws JSONException {
        return new JSONObject().put("PurchasableKey", item.getInt("key")).put("Name", item.getString("name"))
                .put("Description", item.getString("description")).put("USD", item.getDouble("usd")).put("Donation", true);
    }

    /** Records the donation items the device paid for; only this raises a device's level. */
    private String createTransaction(HttpExchange exchange, Device device) throws Exception {
        JSONArray items = new JSONArray(exchange.getRequestHeaders().getFirst("Items"));
        JSONArray recorded = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject found = null;
            JSONArray purchasables = data.getJSONArray("purchasables");
            for (int p = 0; p < purchasables.length(); p++) {
                if (purchasables.getJSONObject(p).getInt("key") == item.getInt("PurchasableKey")) {
                    found = purchasables.getJSONObject(p);
                }
            }
            if (found == null) {
                return JSONObject.quote("UNKNOWN ITEM");
            }
            recorded.put(new JSONObject().put("Purchasable", purchasable(found)).put("Quantity", item.getInt("Quantity"))
                    .put("USD", Double.parseDouble(item.getString("USD"))));
        }
        device.transactions.add(new JSONObject().put("TransactionKey", device.transactions.size() + 1)
                .put("PaymentMethod", exchange.getRequestHeaders().getFirst("PaymentMethod"))
                .put("PaymentId", exchange.getRequestHeaders().getFirst("PaymentId"))
                .put("TimeCreated", ticks(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())))
                .put("TransactionItems", recorded));
        return JSONObject.quote("OK");
    }

    private int level(Device device) throws JSONException {
        double paid = 0;
        for (JSONObject transaction : device.transactions) {
            JSONArray items = transaction.getJSONArray("TransactionItems");
            for (int i = 0; i < items.length(); i++) {
                paid += items.getJSONObject(i).getDouble("USD") * items.getJSONObject(i).getInt("Quantity");
            }
        }
        int level = 0;
        JSONArray levels = data.getJSONArray("levels");
        for (int i = 0; i < levels.length(); i++) {
            if (paid >= levels.getJSONObject(i).getDouble("minUsd")) {
                level = Math.max(level, levels.getJSONObject(i).getInt("level"));
            }
        }
        return level;
    }
}
