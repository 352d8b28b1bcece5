/*
 * Stand-in for the agency's hot-list feed (hotlist.php) and property detail page
 * (property_detail.php), both computed from stubs/data/properties.tsv.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

class PropertyFeeds {

    private static final Map<String, String> DISTRICTS = Map.of("NYL", "元朗", "NTM", "屯門", "NTS", "天水圍", "OTH", "其他");

    /**
     * The hot list: an item per property marked hot, in file order. size, price and rent come as the home
     * grid shows them; price is the tile's asking figure: the sale price, or for a property only
     * for lease its monthly rent.
     */
    static void hotList(HttpExchange ex) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss><channel>\n");
        for (Map<String, String> p : StandInServer.table("properties.tsv")) {
            if (!p.get("hot").equals("1"))
                continue;
            String sale = salePrice(p), lease = rent(p);
            sale = sale.isEmpty() ? "" : "售 " + sale;
            lease = lease.isEmpty() ? "" : "租 " + lease;
            xml.append("<item>")
                    .append(StandInServer.element("ref", p.get("ref")))
                    .append(StandInServer.element("building", p.get("building")))
                    .append(StandInServer.element("district", p.get("district")))
                    .append(StandInServer.element("size", p.get("saleable").isEmpty() ? "" : "實用 " + p.get("saleable") + "呎"))
                    .append(StandInServer.element("price", sale.isEmpty() ? lease : sale))
                    .append(StandInServer.element("rent", lease))
                    .append(StandInServer.element("thumbnail", p.get("thumbnail").isEmpty() ? "" : "https://app.listings.example/images/" + p.get("thumbnail") + ".png"))
                    .append(StandInServer.element("cestate", p.get("cestate")))
                    .append("</item>\n");
        }
        StandInServer.reply(ex, 200, "text/xml; charset=utf-8", xml.append("</channel></rss>\n").toString());
    }

    /** The HTML page of the property with that ref and cestate; 404 when there is none. */
    static void detail(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        for (Map<String, String> p : StandInServer.table("properties.tsv")) {
            if (!p.get("ref").equals(q.get("ref")) || !p.get("cestate").equals(q.get("cestate")))
                continue;
            StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                    .append(StandInServer.html(p.get("building"))).append("</title></head>\n<body>\n<h1>")
                    .append(StandInServer.html(p.get("building"))).append("</h1>\n");
            if (!p.get("thumbnail").isEmpty())
                html.append("<img src=\"/images/").append(StandInServer.html(p.get("thumbnail"))).append(".png\" width=\"100%\">\n");
            html.append("<table>\n");
            row(html, "地址", p.get("address"));
            row(html, "地區", DISTRICTS.get(p.get("district")));
            row(html, "樓層", p.get("floor"));
            row(html, "建築面積", p.get("gross").isEmpty() ? "" : p.get("gross") + "呎");
            row(html, "實用面積", p.get("saleable").isEmpty() ? "" : p.get("saleable") + "呎");
            row(html, p.get("greenform").isEmpty() ? "售價" : "綠表價", salePrice(p));
            row(html, "連地價", p.get("hosprice").isEmpty() ? "" : "$" + new DecimalFormat("#,##0.###").format(Double.parseDouble(p.get("hosprice"))) + "萬");
            row(html, "月租", rent(p));
            row(html, "編號", p.get("stockno"));
            row(html, "更新日期", p.get("update"));
            html.append("</table>\n</body></html>\n");
            StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.toString());
            return;
        }
        StandInServer.reply(ex, 404, "text/plain", "no such property");
    }

    private static String salePrice(Map<String, String> p) {
        return p.get("price").isEmpty() ? "" : new DecimalFormat("$#,##0.###").format(Double.parseDouble(p.get("price"))) + "萬";
    }

    private static String rent(Map<String, String> p) {
        return p.get("rent").isEmpty() ? "" : new DecimalFormat("$#,##0").format(Double.parseDouble(p.get("rent")));
    }

    private static void row(StringBuilder html, String label, String value) {
        if (value != null && !value.isEmpty())
            html.append("<tr><th>").append(label).append("</th><td>").append(StandInServer.html(value)).append("</td></tr>\n");
    }
}
