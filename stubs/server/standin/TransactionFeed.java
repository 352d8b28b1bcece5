/* Stand-in endpoints (to be written). */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class TransactionFeed {

    static void transactions(HttpExchange ex) throws IOException {
        StandInServer.reply(ex, 404, "text/plain", "not yet");
    }
}
