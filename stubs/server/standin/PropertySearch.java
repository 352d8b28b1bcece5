/*
 * Stand-in for the property search feed:
 * GET app.listing-service.example/agent/rss/property_search.php?...{filters}&start=&count=.
 * Filters the rows of stubs/data/properties.tsv by the request, sorts and pages them, and answers
 * one <result> per row, leaving out empty fields.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class PropertySearch {

    static final String IMAGES = "https://app.listing-service.example/images/";
    static final String[] FIELDS = {"ref", "thumbnail", "address", "gross", "saleable", "price", "floor", "rent",
            "update", "stockno", "cestate", "greenform", "hosprice", "latitude", "longitude"};

    /**
     * district: ALL or absent = any, else the row's code. price1/price2 in millions (the data is in
     * 萬), rent1/rent2 in HK$, area1/area2 gross ft²: a row without the value fails any bound.
     * bldg: part of the building or the address. sort=price|rent with desc=0|1 (rows without the
     * value last), else newest update first. Then the page start/count (default: all).
     */
    static void search(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        String district = q.getOrDefault("district", "ALL");
        String bldg = q.getOrDefault("bldg", "");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : StandInServer.table("properties.tsv")) {
            if (!district.isEmpty() && !district.equals("ALL") && !district.equals(row.get("district")))
                continue;
            if (!row.get("building").contains(bldg) && !row.get("address").contains(bldg))
                continue;
            if (within(row.get("price"), 2, q.get("price1"), q.get("price2"))
                    && within(row.get("rent"), 0, q.get("rent1"), q.get("rent2"))
                    && within(row.get("gross"), 0, q.get("area1"), q.get("area2")))
                rows.add(row);
        }

        String sort = q.get("sort");
        Comparator<Map<String, String>> order;
        if ("price".equals(sort) || "rent".equals(sort)) {
            Comparator<Map<String, String>> byValue = Comparator.comparing(r -> r.get(sort).isEmpty() ? BigDecimal.ZERO : new BigDecimal(r.get(sort)));
            if ("1".equals(q.get("desc")))
                byValue = byValue.reversed();
            order = Comparator.comparing((Map<String, String> r) -> r.get(sort).isEmpty()).thenComparing(byValue);
        } else {
            order = Comparator.comparing((Map<String, String> r) -> r.get("update")).reversed();
        }
        rows.sort(order);

        int start = Math.min(number(q.get("start"), 0), rows.size());
        int end = Math.min(start + number(q.get("count"), rows.size()), rows.size());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>\n");
        for (Map<String, String> row : rows.subList(start, end)) {
            xml.append("<result>");
            for (String field : FIELDS) {
                String value = row.get(field);
                if (field.equals("thumbnail") && !value.isEmpty())
                    value = IMAGES + value + ".png";
                xml.append(StandInServer.element(field, value));
            }
            xml.append("</result>\n");
        }
        xml.append("</results>\n");
        StandInServer.reply(ex, 200, "text/xml; charset=utf-8", xml.toString());
    }

    /** Whether the value, its point moved left by shift (萬 to millions: 2), lies within the bounds given. */
    static boolean within(String value, int shift, String low, String high) {
        boolean noLow = low == null || low.isEmpty();
        boolean noHigh = high == null || high.isEmpty();
        if (noLow && noHigh)
            return true;
        if (value.isEmpty())
            return false;
        BigDecimal v = new BigDecimal(value).movePointLeft(shift);
        return (noLow || v.compareTo(new BigDecimal(low)) >= 0) && (noHigh || v.compareTo(new BigDecimal(high)) <= 0);
    }

    static int number(String value, int otherwise) {
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
    }
}
