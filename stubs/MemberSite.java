/*
 * Stand-in for the provider's member site, for runs and tests of the app; it is not the
 * provider's code. From a plain data file (site-data.txt) it serves a login form post that sets
 * a session cookie, the plans page, a plan's charge list and a charge's usage page of the
 * logged-in account, in the HTML shapes that the app's parsers read. A request without a valid
 * session gets the login page.
 *
 * Start: java stubs/MemberSite.java stubs/site-data.txt <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MemberSite {
    private final List<String[]> rows = new ArrayList<>();
    private int loginLimit = Integer.MAX_VALUE;
    private long loginWindowMillis;
    // session id -> account name
    private final Map<String, String> sessions = new HashMap<>();
    // account name -> times of its recent log in attempts
    private final Map<String, Deque<Long>> logins = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("member site stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the site on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(Path data, int port) throws IOException {
        MemberSite site = new MemberSite(Files.readAllLines(data, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", site::handle);
        server.start();
        return server;
    }

    MemberSite(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|");
            if (fields[0].equals("login_limit")) {
                loginLimit = Integer.parseInt(fields[1]);
                loginWindowMillis = Long.parseLong(fields[2]) * 1000;
            } else {
                rows.add(fields);
            }
        }
    }

    private List<String[]> rows(String kind, int field, String value) {
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows) {
            if (row[0].equals(kind) && row[field].equals(value)) {
                found.add(row);
            }
        }
        return found;
    }

    private String[] row(String kind, int field, String value) {
        List<String[]> found = rows(kind, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private boolean owns(String account, String planId) {
        String[] plan = row("plan", 2, String.valueOf(planId));
        return plan != null && plan[1].equals(account);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String account = sessions.get(cookie(exchange));
        String page;
        if (path.equals("/login") && exchange.getRequestMethod().equals("POST")) {
            page = login(exchange, form(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)));
        } else if (account == null) {
            page = loginPage("");
        } else if (path.equals("/plans")) {
            page = plans(account);
        } else if (path.equals("/charges") && owns(account, query.get("plan_id"))) {
            page = charges(query.get("plan_id"));
        } else if (path.equals("/usage") && row("usage", 1, String.valueOf(query.get("chg_id"))) != null
                && owns(account, row("charge", 2, query.get("chg_id"))[1])) {
            page = usage(query.get("chg_id"));
        } else {
            send(exchange, 404, page("<h1>Page not found</h1>"));
            return;
        }
        send(exchange, 200, page);
    }

    private String login(HttpExchange exchange, Map<String, String> form) {
        String name = String.valueOf(form.get("username"));
        long now = System.currentTimeMillis();
        Deque<Long> times = logins.computeIfAbsent(name, k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > loginWindowMillis) {
            times.pollFirst();
        }
        if (times.size() >= loginLimit) {
            return loginPage("You log in too often. Please try again later.");
        }
        times.addLast(now);
        String[] account = row("account", 1, name);
        if (account == null || !account[2].equals(form.get("password"))) {
            return loginPage("Wrong account name or password.");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, name);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        return page("<p>Welcome, " + escape(name) + "</p><a href=\"/plans\">Your plans</a>");
    }

    private String plans(String account) {
        StringBuilder body = new StringBuilder("<form>");
        for (String[] plan : rows("plan", 1, account)) {
            body.append("<table>")
                    .append(field("Plan ID", plan[2]))
                    .append(field("Phone Number", plan[3]))
                    .append(field("Service Type", plan[4]))
                    .append(field("Status", plan[5]))
                    .append("</table>");
        }
        return page(body.append("</form>").toString());
    }

    private String charges(String planId) {
        StringBuilder body = new StringBuilder("<ul>");
        for (String[] charge : rows("charge", 1, planId)) {
            body.append("<li><a href=\"/usage?chg_id=").append(escape(charge[2]))
                    .append("\">Charges for the period ").append(escape(charge[3]))
                    .append(" to ").append(escape(charge[4])).append("</a></li>");
        }
        return page(body.append("</ul>").toString());
    }

    private String usage(String chargeId) {
        String[] usage = row("usage", 1, chargeId);
        return page(String.format(Locale.US,
                "<table><tr><td>Current deposit balance: $%,.2f</td></tr></table>"
                        + "<p>Usage this period</p>"
                        + "<p>Cap remaining: $%,.2f<br>Free Data remaining: %,.2f MB</p>",
                Double.parseDouble(usage[2]), Double.parseDouble(usage[3]),
                Double.parseDouble(usage[4])));
    }

    private static String field(String label, String value) {
        return "<tr><td>" + label + "</td><td>" + escape(value) + "</td></tr>";
    }

    private static String loginPage(String message) {
        return page("<p>" + escape(message) + "</p><form method=\"post\" action=\"/login\">"
                + "<input name=\"username\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" value=\"Log in\"></form>");
    }

    private static String page(String body) {
        return "<html><head><title>Member site</title></head><body>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session")) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String page) throws IOException {
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
