/* Stand-in endpoints (to be written). */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class MortgageFeeds {

    static void defaults(HttpExchange ex) throws IOException {
        StandInServer.reply(ex, 404, "text/plain", "not yet");
    }

    static void calculate(HttpExchange ex) throws IOException {
        StandInServer.reply(ex, 404, "text/plain", "not yet");
    }

    static void schedule(HttpExchange ex) throws IOException {
        StandInServer.reply(ex, 404, "text/plain", "not yet");
    }
}
