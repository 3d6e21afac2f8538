// Replacement of the app's server and of the Maps web services, which cannot be reached here: a
// small HTTP server on 127.0.0.1 that keeps its state in memory and computes every reply from the
// requests it gets (see the README). The address setting (system property omw.server) points the
// app at it.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer {

    static final double PAIRING_RANGE_KM = 25;
    static final double SPEED_KMH = 30;
    static final double NEARBY_KM = 2;
    static final int UPDATES_BEFORE_RESET = 6;

    /** A person known to the server; a role of 1 is a passenger, 2 a driver. */
    static class User {
        String id, name, phone, devToken, locale, session;
        final Map<String, String> profile = new HashMap<>();
        int role;
        double[] src, dst, location;
        boolean searching, heardOfRide, cancelledNotice;
        int idleUpdates;
        Ride ride;
    }

    static class Ride {
        String id;
        User passenger, driver;
        boolean arrived, started, ended, cancelled;

        User partnerOf(User user) {
            return user == passenger ? driver : passenger;
        }
    }

    static class Place {
        String address, city, state;
        double lat, lng;
    }

    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String why) {
            super(why);
            this.status = status;
        }
    }

    final boolean live;
    final boolean approved;
    final Map<String, User> users = new HashMap<>();
    final Map<String, User> sessions = new HashMap<>();
    final List<JSONObject> reviews = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    /** Every request's path and body, in the order received. */
    final List<String> requests = new ArrayList<>();
    private int rideCount;
    private HttpServer server;

    public ReplacementServer(boolean live, boolean approved) throws IOException {
        this.live = live;
        this.approved = approved;
        InputStream in = ReplacementServer.class.getResourceAsStream("places.tsv");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#") || line.isEmpty()) {
                    continue;
                }
                String[] cols = line.split("\t");
                Place place = new Place();
                place.address = cols[0];
                place.lat = Double.parseDouble(cols[1]);
                place.lng = Double.parseDouble(cols[2]);
                place.city = cols[3];
                place.state = cols[4];
                places.add(place);
            }
        }
    }

    /** Starts on a free port of 127.0.0.1 and answers with the base address to point the app at. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject reply;
        try {
            synchronized (this) {
                requests.add(path + " " + body);
                reply = answer(path, exchange.getRequestURI().getRawQuery(), body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = new JSONObject();
            put(reply, "result", "fail");
            put(reply, "reason", refusal.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
            put(reply, "result", "fail");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONObject answer(String path, String query, String body) throws Refusal, JSONException {
        if (path.startsWith("/maps/api/")) {
            return maps(path.substring("/maps/api/".length()), params(query));
        }
        String call = path.replaceFirst("^/omw/(dev/)?api\\.php/", "");
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        switch (call) {
            case "user/create": return createUser(request);
            case "user/check": return checkUser(request);
            case "get/state": return state(request);
            case "get/profile": return profile(request);
            case "set/profile": return setProfile(request);
            case "ride/needed": return search(request, 1);
            case "ride/available": return search(request, 2);
            case "location/update": return locationUpdate(request);
            case "ride/arrived":
            case "ride/start":
            case "ride/end": return rideEvent(request, call.substring("ride/".length()));
            case "ride/cancel": return cancel(request);
            case "ride/review": return review(request);
            default: throw new Refusal(404, "no such call: " + call);
        }
    }

    // --- users -------------------------------------------------------------------------------

    private JSONObject createUser(JSONObject request) throws Refusal, JSONException {
        String id = request.optString("userid", "");
        if (id.isEmpty()) {
            throw new Refusal(400, "no userid");
        }
        User user = users.computeIfAbsent(id, key -> new User());
        user.id = id;
        user.name = request.optString("name", user.name);
        register(user, request);
        return success().put("userid", id).put("sessionid", user.session);
    }

    private JSONObject checkUser(JSONObject request) throws Refusal, JSONException {
        User user = users.get(request.optString("userid", ""));
        if (user == null) {
            throw new Refusal(404, "unknown user");
        }
        register(user, request);
        return success().put("sessionid", user.session);
    }

    private void register(User user, JSONObject request) {
        user.devToken = request.optString("devtoken", user.devToken);
        user.phone = request.optString("phone", user.phone);
        user.locale = request.optString("devlocale", user.locale);
        sessions.remove(user.session);
        user.session = UUID.randomUUID().toString();
        sessions.put(user.session, user);
    }

    private JSONObject state(JSONObject request) throws JSONException {
        User user = users.get(request.optString("userid", ""));
        if (user == null) {
            return new JSONObject().put("result", "fail");
        }
        JSONObject reply = success()
                .put("appSettings", new JSONObject().put("live", live ? 1 : 0))
                .put("mySettings", new JSONObject().put("approved", approved ? 1 : 0));
        Ride ride = activeRide(user);
        int rideState = ride == null ? (user.searching ? 1 : 0) : ride.started ? 5 : ride.arrived ? 4 : 2;
        reply.put("rideState", rideState);
        if (rideState == 0) {
            return reply;
        }
        JSONObject me = new JSONObject().put("sessionid", user.session);
        if (ride != null) {
            me.put("rideid", ride.id);
        }
        reply.put("me", me).put("myState", user.role);
        putPoint(reply, "mySrc", user.src);
        putPoint(reply, "myDst", user.dst);
        if (ride != null) {
            User partner = ride.partnerOf(user);
            JSONObject remote = new JSONObject().put("remName", text(partner.name))
                    .put("remPhone", text(partner.phone)).put("remUid", partner.id);
            putPoint(remote, "remSrc", partner.src);
            putPoint(remote, "remDst", partner.dst);
            reply.put("remote", remote);
        }
        return reply;
    }

    private JSONObject profile(JSONObject request) throws Refusal, JSONException {
        User user = knownUser(request);
        JSONObject reply = success();
        for (Map.Entry<String, String> field : user.profile.entrySet()) {
            reply.put(field.getKey(), field.getValue());
        }
        return reply;
    }

    private JSONObject setProfile(JSONObject request) throws Refusal, JSONException {
        User user = knownUser(request);
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("your")) {
                user.profile.put(key, request.optString(key));
            }
        }
        return success();
    }

    private User knownUser(JSONObject request) throws Refusal {
        User user = users.get(request.optString("userid", ""));
        if (user == null) {
            throw new Refusal(404, "unknown user");
        }
        return user;
    }

    // --- rides -------------------------------------------------------------------------------

    private User sessionUser(JSONObject request) throws Refusal {
        User user = sessions.get(request.optString("sessionid", ""));
        if (user == null) {
            throw new Refusal(401, "unknown session");
        }
        return user;
    }

    private JSONObject search(JSONObject request, int role) throws Refusal, JSONException {
        User user = sessionUser(request);
        if (activeRide(user) != null) {
            endRide(user, user.ride);
        }
        user.ride = null;
        user.role = role;
        user.src = point(request.optJSONObject("srclocation"));
        user.dst = point(request.optJSONObject("dstlocation"));
        user.searching = true;
        user.idleUpdates = 0;
        pair();
        return success();
    }

    /** Pairs each searching passenger with the nearest searching driver within range. */
    private void pair() {
        for (User passenger : users.values()) {
            if (!passenger.searching || passenger.role != 1 || passenger.src == null) {
                continue;
            }
            User nearest = null;
            double best = PAIRING_RANGE_KM;
            for (User driver : users.values()) {
                double[] at = driver.location != null ? driver.location : driver.src;
                if (driver.searching && driver.role == 2 && at != null && km(at, passenger.src) <= best) {
                    best = km(at, passenger.src);
                    nearest = driver;
                }
            }
            if (nearest != null) {
                Ride ride = new Ride();
                ride.id = String.valueOf(++rideCount);
                ride.passenger = passenger;
                ride.driver = nearest;
                for (User user : new User[] {passenger, nearest}) {
                    user.ride = ride;
                    user.searching = false;
                    user.heardOfRide = false;
                }
            }
        }
    }

    private JSONObject locationUpdate(JSONObject request) throws Refusal, JSONException {
        User user = sessionUser(request);
        double[] location = point(request.optJSONObject("location"));
        if (location != null) {
            user.location = location;
        }
        JSONObject reply = new JSONObject().put("reset", "0");
        if (user.cancelledNotice) {
            user.cancelledNotice = false;
            return reply.put("rideCancelled", "1");
        }
        if (user.searching) {
            pair();
        }
        Ride ride = user.ride;
        if (ride == null || ride.cancelled) {
            if (user.searching && ++user.idleUpdates >= UPDATES_BEFORE_RESET) {
                user.searching = false;
                return new JSONObject().put("reset", "1");
            }
            return reply.put("ride", new JSONObject().put("ridestatus", "0"));
        }
        User partner = ride.partnerOf(user);
        JSONObject rideReply = new JSONObject()
                .put("ridestatus", user.heardOfRide ? "2" : "1")
                .put("rideid", ride.id)
                .put("userid", partner.id)
                .put("username", text(partner.name))
                .put("userphone", text(partner.phone))
                .put("remotesrclocation", stringPoint(partner.src))
                .put("remotedstlocation", stringPoint(partner.dst))
                .put("arrivaltime", arrivalMinutes(ride))
                .put("rideArrived", flag(ride.arrived))
                .put("rideStarted", flag(ride.started))
                .put("rideEnded", flag(ride.ended))
                .put("rideCancelled", flag(ride.cancelled));
        user.heardOfRide = true;
        return reply.put("ride", rideReply);
    }

    /** Whole minutes for the driver to reach the passenger's start at SPEED_KMH; 0 within 100 m. */
    private int arrivalMinutes(Ride ride) {
        double[] driverAt = ride.driver.location != null ? ride.driver.location : ride.driver.src;
        if (driverAt == null || ride.passenger.src == null) {
            return -2;
        }
        double distance = km(driverAt, ride.passenger.src);
        return distance <= 0.1 ? 0 : (int) Math.ceil(distance / SPEED_KMH * 60);
    }

    private JSONObject rideEvent(JSONObject request, String event) throws Refusal, JSONException {
        User user = sessionUser(request);
        Ride ride = activeRide(user);
        if (ride == null || !ride.id.equals(request.optString("rideid"))) {
            throw new Refusal(404, "no such ride");
        }
        if (event.equals("arrived")) {
            ride.arrived = true;
        } else if (event.equals("start")) {
            ride.started = true;
        } else {
            ride.ended = true;
        }
        return success();
    }

    private JSONObject cancel(JSONObject request) throws Refusal, JSONException {
        User user = sessionUser(request);
        Ride ride = activeRide(user);
        if (ride != null && ride.id.equals(request.optString("rideid"))) {
            endRide(user, ride);
        } else if (ride == null) {
            user.searching = false;
        }
        return success();
    }

    /** The user leaves the ride; the partner hears of the cancel with the next update. */
    private void endRide(User user, Ride ride) {
        ride.cancelled = true;
        User partner = ride.partnerOf(user);
        partner.ride = null;
        partner.cancelledNotice = true;
        user.ride = null;
    }

    private JSONObject review(JSONObject request) throws Refusal, JSONException {
        User user = sessionUser(request);
        reviews.add(new JSONObject().put("userid", user.id).put("rideid", request.optString("rideid"))
                .put("rating", request.optDouble("rating")).put("comments", request.optString("comments")));
        if (user.ride != null && user.ride.id.equals(request.optString("rideid"))) {
            user.ride = null;
        }
        return success();
    }

    private static Ride activeRide(User user) {
        return user.ride != null && !user.ride.cancelled && !user.ride.ended ? user.ride : null;
    }

    // --- maps --------------------------------------------------------------------------------

    private JSONObject maps(String call, Map<String, String> params) throws JSONException {
        // Address lookup searches only the fixed places.tsv list. Both sides are lowercased and
        // runs of commas and whitespace become single spaces. The answer is at most one result:
        // the first listed place whose address contains the query. The Geocoding API instead
        // resolves any address and can return several results. For example "Main St,  Springfield"
        // becomes "main st springfield" and matches the first listed address that contains that
        // text.
        if (call.equals("geocode/json") && params.containsKey("address")) {
            String wanted = params.get("address").toLowerCase(Locale.ROOT).replaceAll("[,\\s]+", " ").trim();
            for (Place place : places) {
                String address = place.address.toLowerCase(Locale.ROOT).replaceAll("[,\\s]+", " ");
                if (!wanted.isEmpty() && address.contains(wanted)) {
                    return geocodeReply(place);
                }
            }
            return geocodeReply(null);
        }
        // Reverse lookup answers only the single nearest listed place within NEARBY_KM (2 km) of
        // the point, and ZERO_RESULTS otherwise. The Geocoding API can return several addresses
        // for one point.
        if (call.equals("geocode/json") && params.containsKey("latlng")) {
            double[] at = parsePoint(params.get("latlng"));
            Place nearest = null;
            double best = NEARBY_KM;
            for (Place place : places) {
                double distance = at == null ? Double.MAX_VALUE : km(at, new double[] {place.lat, place.lng});
                if (distance <= best) {
                    best = distance;
                    nearest = place;
                }
            }
            return geocodeReply(nearest);
        }
        // Origin and destination must be "lat,lng" pairs, where the Directions API also takes
        // addresses. The one leg's distance is the great-circle distance rather than a road route,
        // and its duration assumes SPEED_KMH. Both carry text only, with no numeric value fields.
        // For example 15 km gives "15.0 km", and 15 / 30 × 60 = 30 gives "30 mins". A 0.4 km trip
        // gives round(0.8) = 1 and the text "1 mins", where the API writes "1 min".
        if (call.equals("directions/json")) {
            double[] from = parsePoint(params.get("origin"));
            double[] to = parsePoint(params.get("destination"));
            if (from == null || to == null) {
                return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
            }
            double distance = km(from, to);
            JSONObject leg = new JSONObject()
                    .put("distance", new JSONObject().put("text", String.format(Locale.US, "%.1f km", distance)))
                    .put("duration", new JSONObject().put("text", Math.round(distance / SPEED_KMH * 60) + " mins"));
            return new JSONObject().put("status", "OK")
                    .put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
        }
        return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
    }

    private static JSONObject geocodeReply(Place place) throws JSONException {
        if (place == null) {
            return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
        }
        // Each result carries only formatted_address, geometry.location and two components: the
        // city as locality and the state as administrative_area_level_1. Each component has a
        // short_name but no long_name, which the Geocoding API gives on every component.
        JSONArray components = new JSONArray()
                .put(new JSONObject().put("short_name", place.city).put("types", new JSONArray().put("locality").put("political")))
                .put(new JSONObject().put("short_name", place.state).put("types", new JSONArray().put("administrative_area_level_1").put("political")));
        JSONObject result = new JSONObject()
                .put("formatted_address", place.address)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.lat).put("lng", place.lng)))
                .put("address_components", components);
        return new JSONObject().put("status", "OK").put("results", new JSONArray().put(result));
    }

    // --- helpers -----------------------------------------------------------------------------

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static double[] parsePoint(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double[] point(JSONObject json) {
        if (json == null || !json.has("lat") || !json.has("lng")) {
            return null;
        }
        double lat = json.optDouble("lat"), lng = json.optDouble("lng");
        return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[] {lat, lng};
    }

    /** Coordinates go out as JSON strings, as the app's handlers read them. */
    private static void putPoint(JSONObject into, String key, double[] point) throws JSONException {
        if (point != null) {
            into.put(key, stringPoint(point));
        }
    }

    private static JSONObject stringPoint(double[] point) throws JSONException {
        return new JSONObject().put("lat", point == null ? "" : String.valueOf(point[0]))
                .put("lng", point == null ? "" : String.valueOf(point[1]));
    }

    /** Great-circle distance in kilometres. */
    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    private static JSONObject success() {
        JSONObject reply = new JSONObject();
        put(reply, "result", "success");
        return reply;
    }

    private static void put(JSONObject into, String key, Object value) {
        try {
            into.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
