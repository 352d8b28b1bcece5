/*
 * Stand-in for the listing upload (POST /{app_agent_dir}/rss/listing.php) and the privacy
 * policy page (GET /{app_agent_dir}/rss/privacy_policy.php) of the listings host.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListingFeeds {

    /** The salt the app appends to ts before hashing it into cid. */
    static final String CID_SALT = "CID_SALT_PLACEHOLDER";

    /** Required, in the order the app checks them; blank counts as missing. */
    static final String[] REQUIRED = {"propaddress", "building", "size", "price", "name", "tel"};

    /** Every listing accepted, oldest first, with its values decoded. */
    public static final List<Map<String, String>> listings = Collections.synchronizedList(new ArrayList<>());

    static final Path KEPT = Paths.get(System.getProperty("standin.listings", "target/standin-listings.txt"));

    /** The upload: the form as the app sends it; each value was URL-encoded twice, so it is decoded twice. */
    static void upload(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            StandInServer.reply(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> listing = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : StandInServer.form(ex).entrySet())
            listing.put(e.getKey(), URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8));

        String error = null;
        String ts = listing.getOrDefault("ts", "");
        if (ts.isEmpty() || !StandInServer.md5(ts + CID_SALT).equals(listing.get("cid")))
            error = "UPLOADERROR_CID";
        for (int i = 0; error == null && i < REQUIRED.length; i++)
            if (listing.getOrDefault(REQUIRED[i], "").trim().isEmpty())
                error = "UPLOADERROR_MISSING_" + REQUIRED[i];
        if (error != null) {
            StandInServer.reply(ex, 200, "text/plain; charset=utf-8", error + "\n");
            return;
        }

        listings.add(listing);
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> e : listing.entrySet())
            line.append(line.length() == 0 ? "" : "\t").append(e.getKey()).append('=')
                    .append(e.getValue().replaceAll("\\s", " "));
        Files.createDirectories(KEPT.toAbsolutePath().getParent());
        Files.write(KEPT, (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        StandInServer.reply(ex, 200, "text/plain; charset=utf-8",
                "UPLOADCOMPLETE_200\nlisting " + listings.size() + ": " + listing.get("building") + "\n");
    }

    /** The privacy policy page, from stubs/data/privacy_policy.html. */
    static void privacyPolicy(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("GET")) {
            StandInServer.reply(ex, 405, "text/plain", "GET only");
            return;
        }
        StandInServer.reply(ex, 200, "text/html; charset=utf-8",
                Files.readAllBytes(StandInServer.DATA.resolve("privacy_policy.html")));
    }
}
