// Stands in for the library self-checkout web API server (the real one can't be had).
// An HTTPS server on 127.0.0.1 that answers the app's API calls from library-data.json plus the
// state kept in LibraryState; also draws barcode images (ZXing), placeholder branch maps and a
// fake single-sign-on page. The staff/* endpoints are for staff and tests: the app never calls them.
//
//   java -cp <classes+gson+zxing> standin.LibraryServer --port 18443
//        --data stubs/standin/library-data.json --keystore target/standin.p12 --storepass standin
//        [--verbose] [--no-stdin-watch]
//
// Prints "READY <port>" once listening; exits when killed or when stdin reaches EOF.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import standin.LibraryState.ApiError;

public final class LibraryServer implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson HTML_SAFE_GSON = new Gson(); // escapes < > & for the SSO page
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final EnumSet<BarcodeFormat> SQUARE =
            EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.MAXICODE);

    private final LibraryState state;
    private final Map<String, Function<Map<String, String>, JsonObject>> api = new HashMap<>();

    private LibraryServer(LibraryState state) {
        this.state = state;
        api.put("libraryProfile", state::profile);
        api.put("patronInfo", state::patronInfo);
        api.put("sessionItems", state::sessionItems);
        api.put("sessionTimestamp", state::sessionTimestamp);
        api.put("checkOut", state::checkOut);
        api.put("checkIn", state::checkIn);
        api.put("endSession", state::endSession);
        api.put("feedback", state::feedback);
        api.put("rating", state::rating);
        api.put("servicePoints", state::servicePoints);
        api.put("libraryCodeForServicePoint", state::libraryCodeForServicePoint);
        api.put("newPickupRequest", state::newPickupRequest);
        api.put("activePickupRequest", state::activePickupRequest);
        api.put("closeActivePickupRequest", state::closeActivePickupRequest);
        api.put("staff/pickupStatus", state::staffPickupStatus);
        api.put("staff/lastRequest", state::lastRequest);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            boolean flag = args[i].equals("--verbose") || args[i].equals("--no-stdin-watch");
            opt.put(args[i], flag || i + 1 >= args.length ? "true" : args[++i]);
        }
        int port = Integer.parseInt(opt.getOrDefault("--port", "18443"));
        char[] pass = opt.getOrDefault("--storepass", "standin").toCharArray();
        JsonObject data;
        try (Reader r = Files.newBufferedReader(Path.of(opt.getOrDefault("--data", "stubs/standin/library-data.json")))) {
            data = GSON.fromJson(r, JsonObject.class);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(opt.getOrDefault("--keystore", "target/standin.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // The JDK's server socket channel sets SO_REUSEADDR on Unix, so a quick restart can rebind.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        int actual = server.getAddress().getPort();
        boolean verbose = opt.containsKey("--verbose");
        server.createContext("/", new LibraryServer(new LibraryState(data, "https://127.0.0.1:" + actual, verbose)));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();

        if (!opt.containsKey("--no-stdin-watch")) {
            Thread watch = new Thread(() -> {
                try {
                    while (System.in.read() >= 0) {
                        // drain until EOF: the parent is gone
                    }
                } catch (IOException ignored) {
                    // treat as EOF
                }
                System.exit(0);
            }, "stdin-watch");
            watch.setDaemon(true);
            watch.start();
        }
        System.out.println("READY " + actual);
        System.out.flush();
    }

    @Override
    public void handle(HttpExchange ex) {
        try {
            List<String> segs = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            String endpoint = String.join("/", segs);
            Map<String, String> p = params(ex);
            state.record(endpoint, p);
            route(ex, endpoint, segs, p);
        } catch (ApiError e) {
            sendQuietly(ex, e.status, e.status == 304 ? null : e.body);
        } catch (IllegalArgumentException e) {
            sendQuietly(ex, 400, message("Bad request: " + e.getMessage()));
        } catch (Exception e) {
            sendQuietly(ex, 500, message("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String endpoint, List<String> segs, Map<String, String> p) throws IOException {
        Function<Map<String, String>, JsonObject> fn = api.get(endpoint);
        if (fn != null) {
            state.checkKey(p);
            send(ex, 200, JSON_TYPE, GSON.toJson(fn.apply(p)).getBytes(StandardCharsets.UTF_8));
        } else if (endpoint.equals("branchLocationMap")) {
            state.checkKey(p);
            state.branch(p);
            int scale = intParam(p, "scale", 1, 4);
            send(ex, 200, "image/png", mapImage(intParam(p, "size_x", 200, 1024) * scale,
                    intParam(p, "size_y", 200, 1024) * scale));
        } else if (endpoint.equals("sso/login")) {
            send(ex, 200, "text/html; charset=utf-8", ssoPage(state.ssoPatron(p)).getBytes(StandardCharsets.UTF_8));
        } else if (segs.size() == 2 && !segs.get(0).equals("staff")) {
            send(ex, 200, "image/png", barcode(segs.get(0), segs.get(1)));
        } else {
            throw new ApiError(404, "Not found");
        }
    }

    // ---- HTTP helpers ----

    /** Query string plus (for a form body) the body's fields; later values win. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.contains("x-www-form-urlencoded")) {
            parseForm(body, p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isBlank()) {
            return;
        }
        for (String pair : s.trim().split("&")) {
            if (!pair.isEmpty()) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    private static int intParam(Map<String, String> p, String key, int def, int max) {
        String v = LibraryState.param(p, key);
        int n = v.isEmpty() ? def : (int) Math.round(Double.parseDouble(v));
        if (n < 1 || n > max) {
            throw new ApiError(400, "Invalid " + key);
        }
        return n;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** Sends an error (or a bodiless 304 when body is null), ignoring a vanished client. */
    private static void sendQuietly(HttpExchange ex, int status, JsonObject body) {
        try {
            if (body == null) {
                ex.sendResponseHeaders(status, -1);
            } else {
                send(ex, status, JSON_TYPE, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // client gone or headers already sent
        }
    }

    // ---- images and pages ----

    /** A PNG of code in the ZXing format named by symbology (case and underscores ignored). */
    private static byte[] barcode(String symbology, String code) throws IOException {
        String wanted = symbology.replace("_", "").toUpperCase();
        BarcodeFormat format = null;
        for (BarcodeFormat f : BarcodeFormat.values()) {
            if (f.name().replace("_", "").equals(wanted)) {
                format = f;
            }
        }
        if (format == null) {
            throw new ApiError(404, "Unknown symbology");
        }
        boolean square = SQUARE.contains(format);
        BitMatrix m;
        try {
            m = new MultiFormatWriter().encode(code, format, square ? 300 : 400, square ? 300 : 120);
        } catch (WriterException | IllegalArgumentException | UnsupportedOperationException e) {
            throw new ApiError(400, "Cannot draw this code as " + format);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(m, "PNG", out);
        return out.toByteArray();
    }

    /** A placeholder map: a plain colour with a contrasting dot in the middle. */
    private static byte[] mapImage(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xD8EAD3));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xC62828));
        int r = Math.max(2, Math.min(w, h) / 20);
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The stand-in sign-in provider page carrying the SSO patron as JSON. */
    private static String ssoPage(JsonObject patron) {
        String name = patron.get("name").getAsString()
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in</title></head>\n"
                + "<body><h1>Signed in</h1><p>Welcome, " + name + ".</p>\n"
                + "<div id=\"json-data\">" + HTML_SAFE_GSON.toJson(patron) + "</div>\n</body></html>\n";
    }
}
