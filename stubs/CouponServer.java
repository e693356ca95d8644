// Stand-in for the app's coupon server, which cannot be had here: a small working replacement that
// answers the app's requests from stubs/data.txt and the PNG files beside it. Run from the project's
// root with `java stubs/CouponServer.java` (JDK only); it listens on 127.0.0.1:80 (http) and
// 127.0.0.1:443 (https, key in stubs/server.p12), and stubs/hosts points the app's host names here.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CouponServer {
    static final int PAGE_SIZE = 5;
    static final Path DIR = Paths.get("stubs");
    static final Map<String, String> categories = new HashMap<>();
    static final List<String[]> shops = new ArrayList<>(), coupons = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(DIR.resolve("data.txt"))) {
            String[] f = line.split("\\|");
            if (f[0].equals("category")) categories.put(f[1], f[2]);
            else if (f[0].equals("shop")) shops.add(f);
            else if (f[0].equals("coupon")) coupons.add(f);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", CouponServer::handle);
        http.start();

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(DIR.resolve("server.p12").toFile()), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", CouponServer::handle);
        https.start();
        System.out.println("coupon server stand-in on 127.0.0.1:80 and :443");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/admin/classinfo.asp")) {
                StringBuilder xml = new StringBuilder("<categories>");
                categories.keySet().stream().sorted(Comparator.comparingInt(Integer::parseInt)).forEach(id ->
                        xml.append("<category><id>").append(id).append("</id><name>").append(categories.get(id)).append("</name></category>"));
                send(ex, 200, "text/xml", xml.append("</categories>").toString());
            } else if (path.equals("/admin/shjiainfo.asp")) {
                send(ex, 200, "text/xml", shopList(q, base));
            } else if (path.equals("/admin/youhinfo.asp")) {
                List<String[]> list = new ArrayList<>();
                for (String[] c : coupons) if (c[2].equals(q.get("id"))) list.add(c);
                send(ex, 200, "text/xml", couponList(list, base));
            } else if (path.equals("/admin/newinfo.asp")) {
                List<String[]> list = new ArrayList<>(coupons);
                list.sort(Comparator.comparingInt((String[] c) -> Integer.parseInt(c[1])).reversed());
                send(ex, 200, "text/xml", couponList(list.subList(0, Math.min(5, list.size())), base));
            } else if (path.equals("/applogin.shtml") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean ok = !form.getOrDefault("username", "").isEmpty() && !form.getOrDefault("phone", "").isEmpty();
                if (ok) System.out.println("card application: " + form);
                send(ex, ok ? 200 : 400, "text/plain", ok ? "ok" : "username and phone are required");
            } else if (path.startsWith("/images/") && Files.isRegularFile(DIR.resolve(path.substring(8)))) {
                byte[] png = Files.readAllBytes(DIR.resolve(path.substring(8)));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    // Shops of the category (all when it is absent, "" or "null") within distance metres of lat/lng
    // (any when 0 or absent), nearest first, in pages of 5; a later page starts with the last shop of
    // the page before.
    static String shopList(Map<String, String> q, String base) {
        String category = q.getOrDefault("category", "");
        Double lat = number(q.get("lat")), lng = number(q.get("lng"));
        Double distance = number(q.get("distance"));
        List<String[]> list = new ArrayList<>();
        Map<String[], Long> dim = new HashMap<>();
        for (String[] s : shops) {
            if (!category.isEmpty() && !category.equals("null") && !s[3].equals(category)) continue;
            if (lat != null && lng != null) {
                long d = Math.round(metres(lat, lng, Double.parseDouble(s[4]), Double.parseDouble(s[5])));
                if (distance != null && distance > 0 && d > distance) continue;
                dim.put(s, d);
            }
            list.add(s);
        }
        list.sort(Comparator.comparingLong((String[] s) -> dim.getOrDefault(s, 0L)));
        int maxpage = (list.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        Double p = number(q.get("page"));
        int page = p == null || p < 1 ? 1 : p.intValue();
        int from = Math.min((page - 1) * PAGE_SIZE, list.size());
        if (page > 1 && from > 0) from--;
        int to = Math.min(page * PAGE_SIZE, list.size());
        StringBuilder xml = new StringBuilder("<shops>");
        for (String[] s : list.subList(from, Math.max(from, to))) {
            xml.append("<shop><id>").append(s[1]).append("</id><logo>").append(base).append("/images/").append(s[6])
                    .append("</logo><title>").append(s[2]).append("</title><dim>").append(dim.containsKey(s) ? dim.get(s) : "")
                    .append("</dim><maxpage>").append(maxpage).append("</maxpage><category>").append(categories.get(s[3]))
                    .append("</category></shop>");
        }
        return xml.append("</shops>").toString();
    }

    static String couponList(List<String[]> list, String base) {
        StringBuilder xml = new StringBuilder("<coupons>");
        for (String[] c : list) {
            xml.append("<coupon><logo>").append(base).append("/images/").append(c[5]).append("</logo><title>")
                    .append(c[3]).append("</title><endday>").append(c[4]).append("</endday></coupon>");
        }
        return xml.append("</coupons>").toString();
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }
}
