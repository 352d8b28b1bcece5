/* Stand-in endpoints (to be written). */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class ListingFeeds {

    static void upload(HttpExchange ex) throws IOException {
        StandInServer.reply(ex, 404, "text/plain", "not yet");
    }

    static void privacyPolicy(HttpExchange ex) throws IOException {
        StandInServer.reply(ex, 404, "text/plain", "not yet");
    }
}
