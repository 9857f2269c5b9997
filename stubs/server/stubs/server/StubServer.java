/*
 * Stand-in for the store backend (/edd-api/...), the Google Places web service
 * (/maps/api/place/...), Clarifai's predict endpoint (/v2/models/<id>/outputs) and Facebook's Graph
 * API (/v<version>/me and the SDK's own calls), written for this project's tests and start command.
 * It is not the real services: it keeps its own small state in memory, loaded from
 * <dataDir>/seed.json, <dataDir>/places.json and <dataDir>/facebook.json on every start(), and
 * answers from that state. Paths, parameters, JSON names and keys follow what the app sends and reads.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.awt.image.BufferedImage;

/**
 * One HTTP server on 127.0.0.1 for the backend, Places, Clarifai and Graph stand-ins. Every error
 * body is JSON: {"error": ...} for the backend, {"status": ...} for Clarifai, {"error": {...}} for Graph.
 */
public final class StubServer {

    static final String API_KEY = "isnap-dev-key", API_TOKEN = "isnap-dev-token";
    static final String PLACES_KEY = "places-dev-key", CLARIFAI_KEY = "clarifai-dev-key";

    /** Backend calls that must come as POST; all others are GET. */
    private static final Set<String> POST_CALLS = Set.of("userLogin", "forgotPassword", "saveUser",
            "updateProfile", "changePassword", "SocialFbSignup", "requestPayment", "uploadImage", "updateImageData");
    private static final Pattern FILE_PATH = Pattern.compile("/files/([^/]+)/(thumb|full)\\.jpg");
    private static final Pattern PREDICT_PATH = Pattern.compile("/v2/models/([^/]+)(?:/versions/[^/]+)?/outputs");
    private static final Pattern GRAPH_PATH = Pattern.compile("/v\\d+\\.\\d+(/.*)?|/(me)?");
    private static final DateTimeFormatter CLARIFAI_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final JsonArray places;
    private final JsonArray facebookUsers;

    private StubServer(HttpServer server, ExecutorService pool, Path dataDir) throws IOException {
        this.server = server;
        this.pool = pool;
        this.store = new Store(dataDir.resolve("seed.json"), "http://127.0.0.1:" + port());
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("places.json"), StandardCharsets.UTF_8)) {
            this.places = new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("places");
        }
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("facebook.json"), StandardCharsets.UTF_8)) {
            this.facebookUsers = new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("users");
        }
    }

    /** Binds 127.0.0.1:port (0 picks a free port), loads fresh state from dataDir and starts serving. */
    public static StubServer start(int port, Path dataDir) {
        System.setProperty("java.awt.headless", "true");
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4);
            StubServer stub = new StubServer(http, pool, dataDir);
            http.createContext("/", stub::handle);
            http.setExecutor(pool);
            http.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Usage: StubServer [port (8089)] [dataDir (stubs/data)]. Runs until killed. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        StubServer stub = start(port, dataDir);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("StubServer listening on http://127.0.0.1:" + stub.port() + " (data: " + dataDir.toAbsolutePath() + ")");
    }

    /** Thrown by any handler to answer with an HTTP error status and a JSON body. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        Failure(int status, JsonObject body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }

        static Failure error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("error", message);
            return new Failure(status, body);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object reply = route(ex, path);
            if (reply instanceof byte[]) {
                type = "image/jpeg";
                body = (byte[]) reply;
            } else {
                body = GSON.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            status = f.status;
            body = GSON.toJson(f.body).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            body = GSON.toJson(Failure.error(500, "Server error: " + e).body).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
        System.out.println("[stub] " + ex.getRequestMethod() + " " + path + " -> " + status);
    }

    /** Returns a JsonElement (sent as JSON) or a byte[] (sent as image/jpeg). */
    private Object route(HttpExchange ex, String path) throws IOException {
        Map<String, String> query = parsePairs(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/edd-api/")) return backend(ex, path.substring("/edd-api/".length()), query);
        Matcher file = FILE_PATH.matcher(path);
        if (file.matches()) return store.picture(file.group(1), file.group(2).equals("thumb"));
        if (path.equals("/maps/api/place/autocomplete/json")) return autocomplete(query);
        if (path.equals("/maps/api/place/details/json")) return placeDetails(query);
        Matcher predict = PREDICT_PATH.matcher(path);
        if (predict.matches() && ex.getRequestMethod().equals("POST")) return predict(ex, predict.group(1));
        if (GRAPH_PATH.matcher(path).matches()) return graph(path, query);
        throw Failure.error(404, "Not found: " + path);
    }

    // ---------------------------------------------------------------- store backend

    private Object backend(HttpExchange ex, String call, Map<String, String> query) throws IOException {
        if (!API_KEY.equals(query.get("key")) || !API_TOKEN.equals(query.get("token")))
            throw Failure.error(401, "Invalid API key.");
        boolean post = ex.getRequestMethod().equals("POST");
        if (POST_CALLS.contains(call) != post) throw Failure.error(405, "Method not allowed.");
        Form form = post ? readForm(ex) : new Form();
        query.forEach(form.fields::putIfAbsent);
        Map<String, String> f = form.fields;
        String id = f.get("photographer_id");
        switch (call) {
            case "userLogin": return store.login(f.get("user_login"), f.get("user_pass"));
            case "forgotPassword": return store.forgotPassword(f.get("user_login"));
            case "saveUser": return store.saveUser(f);
            case "getUserData": return store.userData(id);
            case "updateProfile": return store.updateProfile(f);
            case "changePassword": return store.changePassword(f);
            case "SocialFbSignup": return store.facebookSignup(f);
            case "getSalesData": return store.sales(id, f.get("page"));
            case "getEarnings": return store.earnings(id, f.get("page"));
            case "getPaymentTickets": return store.paymentTickets(id);
            case "requestPayment": return store.requestPayment(id, f.get("amount"));
            case "getImages": return store.images(id, f.get("offset"), f.get("limit"));
            case "getImageData": return store.imageData(id, f.get("image_id"));
            case "getImageCategories": return store.categories();
            case "uploadImage": return store.upload(f, form.file);
            case "updateImageData": return store.updateImage(f);
            default: throw Failure.error(404, "Unknown call: " + call);
        }
    }

    /** Text fields of a url-encoded or multipart body, plus the bytes of a multipart part named "file". */
    private static final class Form {
        final Map<String, String> fields = new HashMap<>();
        byte[] file;
    }

    private static Form readForm(HttpExchange ex) throws IOException {
        Form form = new Form();
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), form);
        } else {
            form.fields.putAll(parsePairs(new String(body, StandardCharsets.UTF_8)));
        }
        return form;
    }

    /** Splits a multipart/form-data body on its boundary; each part: headers, blank line, content. */
    private static void parseMultipart(byte[] body, String boundary, Form form) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF before it; skipping 2 bytes of it lines everything up.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (pos >= -2) {
            int start = pos + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) return; // closing delimiter
            int headersEnd = indexOf(body, headerEnd, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) return;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
                if (name.group(1).equals("file")) form.file = content;
                else form.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** a=1&b=2 with URL decoding (query strings and url-encoded forms). */
    private static Map<String, String> parsePairs(String raw) {
        Map<String, String> pairs = new HashMap<>();
        if (raw == null || raw.isEmpty()) return pairs;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return pairs;
    }

    // ---------------------------------------------------------------- Google Places web service

    /** Places that start with the input come first, then those that contain it; at most 5. */
    private JsonObject autocomplete(Map<String, String> query) {
        JsonObject reply = new JsonObject();
        JsonArray predictions = new JsonArray();
        reply.add("predictions", predictions);
        if (!PLACES_KEY.equals(query.get("key"))) {
            reply.addProperty("status", "REQUEST_DENIED");
            reply.addProperty("error_message", "The provided API key is invalid.");
            return reply;
        }
        // Unlike the Places service, which answers INVALID_REQUEST when input is missing, a
        // missing or blank input here skips both passes and gives ZERO_RESULTS.
        String input = query.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        for (int pass = 0; pass < 2 && !input.isEmpty(); pass++) {
            for (JsonElement element : places) {
                JsonObject place = element.getAsJsonObject();
                String description = place.get("description").getAsString();
                String lower = description.toLowerCase(Locale.ROOT);
                boolean match = pass == 0 ? lower.startsWith(input) : !lower.startsWith(input) && lower.contains(input);
                if (match && predictions.size() < 5) {
                    // Each prediction carries only description and place_id; real Places
                    // predictions also carry fields such as terms, types and
                    // structured_formatting, so any client code reading those gets nothing from
                    // this stub.
                    JsonObject prediction = new JsonObject();
                    prediction.addProperty("description", description);
                    prediction.addProperty("place_id", place.get("place_id").getAsString());
                    predictions.add(prediction);
                }
            }
        }
        reply.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return reply;
    }

    private JsonObject placeDetails(Map<String, String> query) {
        JsonObject reply = new JsonObject();
        if (!PLACES_KEY.equals(query.get("key"))) {
            reply.addProperty("status", "REQUEST_DENIED");
            reply.addProperty("error_message", "The provided API key is invalid.");
            return reply;
        }
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            if (place.get("place_id").getAsString().equals(query.get("placeid"))) {
                JsonObject location = new JsonObject();
                location.add("lat", place.get("lat"));
                location.add("lng", place.get("lng"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                // The result holds only geometry.location, whatever the request asks for; a real
                // Place Details result also carries fields such as name and formatted address.
                JsonObject result = new JsonObject();
                result.add("geometry", geometry);
                reply.addProperty("status", "OK");
                reply.add("result", result);
                return reply;
            }
        }
        reply.addProperty("status", "NOT_FOUND");
        return reply;
    }

    // ---------------------------------------------------------------- Clarifai predict

    private JsonObject predict(HttpExchange ex, String modelId) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.trim().equals("Key " + CLARIFAI_KEY))
            throw new Failure(401, clarifaiStatus(11009, "API key not found", null));
        BufferedImage image;
        try (InputStream in = ex.getRequestBody()) {
            JsonObject request = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String base64 = request.getAsJsonArray("inputs").get(0).getAsJsonObject().getAsJsonObject("data")
                    .getAsJsonObject("image").get("base64").getAsString();
            image = Pixels.read(Base64.getMimeDecoder().decode(base64));
        } catch (RuntimeException e) { // malformed JSON, missing fields, bad base64
            image = null;
        }
        if (image == null)
            throw new Failure(400, clarifaiStatus(11102, "Invalid request", "Could not read an image from inputs[0].data.image.base64"));

        JsonArray concepts = new JsonArray();
        for (Map.Entry<String, Double> concept : Pixels.concepts(image).entrySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("id", "ai_" + concept.getKey());
            c.addProperty("name", concept.getKey());
            c.addProperty("value", concept.getValue());
            concepts.add(c);
        }
        JsonObject data = new JsonObject();
        data.add("concepts", concepts);
        JsonObject outputInfo = new JsonObject();
        outputInfo.addProperty("type_ext", "concept");
        JsonObject model = new JsonObject();
        model.addProperty("id", modelId);
        model.addProperty("name", "general");
        model.add("output_info", outputInfo);
        JsonObject output = new JsonObject();
        output.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        output.add("status", clarifaiStatus(10000, "Ok", null).get("status"));
        output.addProperty("created_at", ZonedDateTime.now(ZoneOffset.UTC).format(CLARIFAI_DATE));
        output.add("model", model);
        output.add("data", data);
        JsonArray outputs = new JsonArray();
        outputs.add(output);
        JsonObject reply = clarifaiStatus(10000, "Ok", null);
        reply.add("outputs", outputs);
        return reply;
    }

    private static JsonObject clarifaiStatus(int code, String description, String details) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("description", description);
        if (details != null) status.addProperty("details", details);
        JsonObject reply = new JsonObject();
        reply.add("status", status);
        return reply;
    }

    // ---------------------------------------------------------------- Facebook Graph

    /**
     * me (with any version prefix): the user of the access token, with the fields asked for (id
     * always). An unknown token gets Graph's OAuth error. The SDK's own calls (app settings, app
     * events) get an empty object.
     */
    private JsonObject graph(String path, Map<String, String> query) {
        if (!path.endsWith("/me")) return new JsonObject();
        for (JsonElement element : facebookUsers) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("token").getAsString().equals(query.get("access_token"))) {
                JsonObject reply = new JsonObject();
                reply.add("id", user.get("id"));
                for (String field : query.getOrDefault("fields", "").split(",")) {
                    String name = field.trim();
                    if (!name.equals("token") && user.has(name)) reply.add(name, user.get(name));
                }
                return reply;
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("message", "Invalid OAuth access token - Cannot parse access token");
        error.addProperty("type", "OAuthException");
        error.addProperty("code", 190);
        JsonObject body = new JsonObject();
        body.add("error", error);
        throw new Failure(400, body);
    }
}
