/* Stand-in endpoints (to be written). */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class PropertySearch {

    static void search(HttpExchange ex) throws IOException {
        StandInServer.reply(ex, 404, "text/plain", "not yet");
    }
}
