/*
 * Stand-in for the app's feed, upload and image servers. A JDK-only HTTPS server
 * on 127.0.0.1:443 that answers every host the app calls (stubs/hosts maps them here); each
 * answer is computed from the request and the files under stubs/data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final Path DATA = Paths.get(System.getProperty("standin.data", "stubs/data"));

    /** Path and query of every request answered, oldest first. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** The latest app version the version feed announces; null reads stubs/data/version.txt. */
    public static volatile String latestVersion = null;

    /**
     * Values a test has the feeds send for chosen fields in place of the data's own, where it has
     * one; "" sends an empty element, as a server with a blank field would.
     */
    public static final Map<String, String> fieldValues = new ConcurrentHashMap<>();

    private static final Map<String, HttpHandler> ROUTES = new HashMap<>();
    static {
        ROUTES.put("version.php", StandInServer::version);
        ROUTES.put("hotlist.php", PropertyFeeds::hotList);
        ROUTES.put("property_search.php", PropertySearch::search);
        ROUTES.put("property_detail.php", PropertyFeeds::detail);
        ROUTES.put("mortgagecaldefault_json.php", MortgageFeeds::defaults);
        ROUTES.put("mortgagecal_json.php", MortgageFeeds::calculate);
        ROUTES.put("mortgage2v_detail.php", MortgageFeeds::schedule);
        ROUTES.put("listing.php", ListingFeeds::upload);
        ROUTES.put("privacy_policy.php", ListingFeeds::privacyPolicy);
        ROUTES.put("article_search.php", AgencyFeeds::articles);
        ROUTES.put("article.php", AgencyFeeds::article);
        ROUTES.put("branch.php", AgencyFeeds::branches);
        ROUTES.put("transaction.php", TransactionFeed::transactions);
    }

    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/tls/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Closes the port, so the app's calls fail as with an unreachable server. */
    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        try {
            if (path.startsWith("/images/")) {
                Path file = DATA.resolve("images").resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(file))
                    reply(ex, 200, "image/png", Files.readAllBytes(file));
                else
                    reply(ex, 404, "text/plain", "not found");
                return;
            }
            HttpHandler handler = ROUTES.get(path.substring(path.lastIndexOf('/') + 1));
            if (handler == null)
                reply(ex, 404, "text/plain", "not found");
            else
                handler.handle(ex);
        } catch (Exception e) {
            reply(ex, 500, "text/plain", "error: " + e);
        } finally {
            ex.close();
        }
    }

    /** The version feed: one line, the latest version. */
    static void version(HttpExchange ex) throws IOException {
        String latest = latestVersion != null ? latestVersion : lines("version.txt").get(0).trim();
        reply(ex, 200, "text/plain; charset=utf-8", latest + "\n");
    }

    // ---- helpers for the endpoint classes ----

    /** The decoded parameters of the request's query string. */
    static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    /** The decoded parameters of a form-encoded request body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        return decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static Map<String, String> decode(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty())
            return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        reply(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An XML element, or nothing when the value is empty: the app's parsers throw on an empty element. */
    static String element(String name, String value) {
        if (value == null || value.isEmpty())
            return "";
        String text = fieldValues.getOrDefault(name, value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /** The string escaped for HTML text and attribute values. */
    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Lower-case hex MD5 of the string's UTF-8 bytes, as the app signs its requests. */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> lines(String dataFile) throws IOException {
        return Files.readAllLines(DATA.resolve(dataFile), StandardCharsets.UTF_8);
    }

    /** The rows of a tab-separated data file whose first line names the columns. */
    static List<Map<String, String>> table(String dataFile) throws IOException {
        List<String> lines = lines(dataFile);
        String[] columns = lines.get(0).split("\t", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty())
                continue;
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++)
                row.put(columns[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }
}
