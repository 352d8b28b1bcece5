/*
 * Stand-in for the agency's article feed (article_search.php), article page
 * (article.php) and branch feed (branch.php). Answers are computed from
 * stubs/data/articles.tsv and stubs/data/branches.tsv.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class AgencyFeeds {

    private static final String[] ARTICLE_FIELDS = {"pid", "author_code", "writedate", "title", "link"};
    private static final String[] BRANCH_FIELDS = {"ref", "photo", "name", "caddress", "eaddress", "tel", "fax", "email", "map", "latitude", "longitude", "whatsapp"};

    /** The article feed: the articles, newest first, of one author when author_code is given, one page of start/count. */
    static void articles(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        String author = q.getOrDefault("author_code", "");
        int start = number(q.get("start"), 0);
        int count = number(q.get("count"), 20);
        List<Map<String, String>> rows = StandInServer.table("articles.tsv").stream()
                .filter(r -> author.isEmpty() || author.equals(r.get("author_code")))
                .sorted(Comparator.comparing((Map<String, String> r) -> r.get("writedate"))
                        .thenComparing(r -> Integer.parseInt(r.get("pid"))).reversed())
                .skip(start).limit(count)
                .collect(Collectors.toList());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<articles>\n");
        for (Map<String, String> r : rows)
            xml.append(record("result", r, ARTICLE_FIELDS));
        xml.append("</articles>\n");
        StandInServer.reply(ex, 200, "text/xml; charset=utf-8", xml.toString());
    }

    /** The page of the article with that pid, the page a feed link opens. */
    static void article(HttpExchange ex) throws IOException {
        String pid = StandInServer.query(ex).get("pid");
        for (Map<String, String> r : StandInServer.table("articles.tsv")) {
            if (!r.get("pid").equals(pid))
                continue;
            String title = StandInServer.html(r.get("title"));
            StandInServer.reply(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                    + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n<p>日期 " + StandInServer.html(r.get("writedate"))
                    + "<br>作者 " + StandInServer.html(r.get("author_code")) + "</p>\n</body></html>\n");
            return;
        }
        StandInServer.reply(ex, 404, "text/plain", "no such article");
    }

    /** The branch feed: every branch; photo and map name images of the host that was asked. */
    static void branches(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String images = "https://" + (host == null ? "app.property.hk" : host.replaceFirst(":443$", "")) + "/images/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<branches>\n");
        for (Map<String, String> r : StandInServer.table("branches.tsv")) {
            for (String image : new String[] {"photo", "map"})
                if (!r.get(image).isEmpty())
                    r.put(image, images + r.get(image) + ".png");
            xml.append(record("item", r, BRANCH_FIELDS));
        }
        xml.append("</branches>\n");
        StandInServer.reply(ex, 200, "text/xml; charset=utf-8", xml.toString());
    }

    private static String record(String tag, Map<String, String> row, String[] fields) {
        StringBuilder xml = new StringBuilder("<" + tag + ">");
        for (String field : fields)
            xml.append(StandInServer.element(field, row.get(field)));
        return xml.append("</" + tag + ">\n").toString();
    }

    private static int number(String value, int otherwise) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException | NullPointerException e) {
            return otherwise;
        }
    }
}
