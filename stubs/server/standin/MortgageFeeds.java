/*
 * Stand-in for the mortgage calculator's servers: the calculator's defaults, the cost summary
 * and the repayment schedule page. Every figure is computed from the request
 * and stubs/data/mortgage_*.tsv with the app's own annuity factor; the schedule checks the cid against
 * KEY_MORTGAGE, read from the app's strings_mortgage.xml.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class MortgageFeeds {

    private static final Path STRINGS = StandInServer.DATA.resolve("../../src/main/res/values/strings_mortgage.xml");

    /** The defaults: the first data row for the form's agcode (an empty array for an unknown one). */
    static void defaults(HttpExchange ex) throws IOException {
        String agcode = StandInServer.form(ex).get("agcode");
        List<String> objects = new ArrayList<>();
        for (Map<String, String> row : StandInServer.table("mortgage_defaults.tsv")) {
            if (!row.get("agcode").equals(agcode))
                continue;
            double price = Double.parseDouble(row.get("price"));
            double loan = Double.parseDouble(row.get("loan"));
            double loanAmount = price * loan / 100.0;
            double payment = loanAmount / factor(Double.parseDouble(row.get("years")), Double.parseDouble(row.get("interestRate")));
            objects.add("{" + pair("price", row.get("price")) + "," + pair("loan", row.get("loan"))
                    + "," + pair("loanAmount", whole(loanAmount)) + "," + pair("years", row.get("years"))
                    + "," + pair("interestRate", row.get("interestRate")) + "," + pair("downPayment", whole(price - loanAmount))
                    + "," + pair("monthlyPayment", whole(payment)) + "}");
            break;
        }
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", "[" + String.join(",", objects) + "]\n");
    }

    /** The cost summary: the summary rows, stamp duty and other costs checkable, one total row of all costs. */
    static void calculate(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(ex);
        double price, loan, years, rate;
        try {
            price = Double.parseDouble(form.get("price"));
            loan = Double.parseDouble(form.get("loan"));
            years = Double.parseDouble(form.get("year"));
            rate = Double.parseDouble(form.get("interest"));
        } catch (RuntimeException e) {
            StandInServer.reply(ex, 400, "text/plain", "bad input");
            return;
        }
        double loanAmount = price * loan / 100.0;
        int months = (int) years * 12;
        double payment = loanAmount / factor(years, rate);
        List<String> rows = new ArrayList<>();
        rows.add(row("按揭摘要", "", "", "", "1", "", ""));
        rows.add(row("樓價", "", whole(price), "", "", "", ""));
        rows.add(row("按揭成數", form.get("loan") + "%", "", "", "", "", ""));
        rows.add(row("貸款額", "", whole(loanAmount), "", "99", "", ""));
        rows.add(row("首期", "", whole(price - loanAmount), "", "", "", ""));
        rows.add(row("還款年期", (int) years + " 年", "", "", "", "", ""));
        rows.add(row("年利率", form.get("interest") + "%", "", "", "", "", ""));
        rows.add(row("每月供款", "", whole(payment), "", "99", "", ""));
        rows.add(row("總利息", "", whole(payment * months - loanAmount), months + " 期", "", "", ""));
        rows.add(row("置業雜費", "", "", "", "1", "", ""));

        double duty = 0;
        String dutyDesc = "";
        for (Map<String, String> band : StandInServer.table("mortgage_stampduty.tsv")) {
            if (band.get("upto").isEmpty() || price <= Double.parseDouble(band.get("upto"))) {
                duty = price * Double.parseDouble(band.get("rate")) / 100.0;
                dutyDesc = "樓價 " + band.get("rate") + "%";
                if (!band.get("minimum").isEmpty() && duty < Double.parseDouble(band.get("minimum"))) {
                    duty = Double.parseDouble(band.get("minimum"));
                    dutyDesc = "定額";
                }
                break;
            }
        }
        rows.add(row("印花稅", "", whole(duty), dutyDesc, "", "1", "STAMPDUTY"));
        double costs = duty;
        for (Map<String, String> cost : StandInServer.table("mortgage_costs.tsv")) {
            double value = Double.parseDouble(cost.get("value"));
            if (cost.get("basis").equals("price"))
                value = price * value / 100.0;
            else if (cost.get("basis").equals("loan"))
                value = loanAmount * value / 100.0;
            value = Math.round(value);
            costs += value;
            rows.add(row(cost.get("title"), "", whole(value), cost.get("titledesc"), "", "1", ""));
        }
        rows.add(row("雜費總額", "", whole(costs), "", "100", "", ""));
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", "[" + String.join(",", rows) + "]\n");
    }

    /** The year-by-year repayment schedule, for a request whose cid signs its URL. */
    static void schedule(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        int cut = query == null ? -1 : query.indexOf("&cid=");
        String host = ex.getRequestHeaders().getFirst("Host");
        if (cut < 0 || !StandInServer.md5("https://" + host + ex.getRequestURI().getRawPath() + "?" + query.substring(0, cut) + key())
                .equals(query.substring(cut + 5))) {
            StandInServer.reply(ex, 403, "text/plain", "forbidden");
            return;
        }
        Map<String, String> q = StandInServer.query(ex);
        double price = Double.parseDouble(q.get("p"));
        double balance = price * Double.parseDouble(q.get("l")) / 100.0;
        int years = (int) Double.parseDouble(q.get("y"));
        double monthly = Double.parseDouble(q.get("i")) / 100.0 / 12;
        double payment = balance / factor(years, Double.parseDouble(q.get("i")));
        DecimalFormat money = new DecimalFormat("$#,##0");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html lang=\"" + q.get("lang") + "\"><head><meta charset=\"utf-8\">"
                + "<title>還款表</title></head><body><h1>還款表</h1><p>樓價 " + money.format(price) + "，貸款額 "
                + money.format(balance) + "，" + years + " 年，年利率 " + q.get("i") + "%，每月供款 " + money.format(payment)
                + "</p><table border=\"1\"><tr><th>年</th><th>本金</th><th>利息</th><th>尚欠本金</th></tr>");
        for (int year = 1; year <= years; year++) {
            double principal = 0, interest = 0;
            for (int m = 0; m < 12; m++) {
                double due = balance * monthly;
                interest += due;
                principal += payment - due;
                balance -= payment - due;
            }
            html.append("<tr><td>").append(year).append("</td><td>").append(money.format(principal))
                    .append("</td><td>").append(money.format(interest)).append("</td><td>")
                    .append(money.format(Math.max(0, balance))).append("</td></tr>");
        }
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.append("</table></body></html>").toString());
    }

    /** The app's annuity factor (MortCalEx.getInterestFactor): sum of 1/(1+r)^n over the months. */
    private static double factor(double years, double annualRate) {
        double r = annualRate / 100.0 / 12, result = 0, temp = r + 1;
        for (int i = 0; i < (int) years * 12; i++) {
            result += 1.0 / temp;
            temp *= r + 1;
        }
        return result;
    }

    /** A whole number as the app's "###0" format gives it; "" when it cannot be computed. */
    private static String whole(double value) {
        return Double.isFinite(value) ? new DecimalFormat("###0").format(value) : "";
    }

    private static String row(String title, String amount, String value, String desc, String type, String check, String special) {
        return "{" + pair("title", title) + "," + pair("titleamount", amount) + "," + pair("titlevalue", value) + ","
                + pair("titledesc", desc) + "," + pair("datatype", type) + "," + pair("ischeck", check) + ","
                + pair("specialname", special) + "}";
    }

    private static String pair(String name, String value) {
        return "\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String key() throws IOException {
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(STRINGS.toFile())
                    .getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++)
                if (((Element) strings.item(i)).getAttribute("name").equals("KEY_MORTGAGE"))
                    return strings.item(i).getTextContent();
        } catch (Exception e) {
            throw new IOException(e);
        }
        throw new IOException("KEY_MORTGAGE missing");
    }
}
