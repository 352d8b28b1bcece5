/*
 * Stand-in for the latest-transactions feed: the recorded deals of
 * stubs/data/transactions.tsv, newest first.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class TransactionFeed {

    static void transactions(HttpExchange ex) throws IOException {
        List<Map<String, String>> deals = StandInServer.table("transactions.tsv");
        deals.sort(Comparator.comparing((Map<String, String> deal) -> deal.get("date")).reversed());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items>\n");
        for (Map<String, String> deal : deals) {
            xml.append("<item>")
                    .append(StandInServer.element("date", deal.get("date")))
                    .append(StandInServer.element("building", deal.get("building")))
                    .append(StandInServer.element("size", deal.get("size") + "呎"))
                    .append(StandInServer.element("price", "$" + deal.get("price") + "萬"))
                    .append("</item>\n");
        }
        StandInServer.reply(ex, 200, "text/xml; charset=utf-8", xml.append("</items>\n").toString());
    }
}
