// Stand-in for the app's three backends, which cannot be had here: the horoscope content server,
// the partner-campaign (apps factory) API and the push backend (moses). One HTTP server on the
// loopback interface, port 8080, and its TLS side on port 8443 (certificate in stubs/server/tls.p12,
// which the tests' JVM trusts), where the app reaches the horoscope content and the push backend;
// stubs/hosts maps the backends' host names to it.
// Run it with `java stubs/server/StubServer.java` from the project's root, or start it in-process.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {

    public static final int PORT = 8080;
    public static final int TLS_PORT = 8443;

    /** The password that HoroscopeContentUtils sends with the user name from the resources. */
    private static final String HOROSCOPE_PASSWORD = "PASSWORD_PLACEHOLDER";

    private static final Pattern DAY_KEY = Pattern.compile("(\\d{2})-(\\d{2})-(\\d{4})");
    private static final Pattern WEEK_KEY = Pattern.compile("(\\d{2})-(\\d{4})");
    private static final Pattern YEAR_KEY = Pattern.compile("\\d{4}");
    private static final Pattern CAMPAIGNS = Pattern.compile("/api/[^/]+/[^/]+/Campaigns/?");
    private static final Pattern TRACKING = Pattern.compile("/api/[^/]+/[^/]+/Campaigns/(\\d+)/Tracking/(\\d+)");

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final Map<String, String> strings;
    private final String[] signNames;
    private final String[] signInternalNames;
    private final String[] cardInternalNames;
    private final Map<String, List<String>> texts;
    private final String campaignsJson;
    private final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        new StubServer(Paths.get("")).start();
        System.out.println("stub server listening on ports " + PORT + " and " + TLS_PORT + " (TLS)");
    }

    /**
     * Reads the app's resources and the server's data files under the project's root.
     */
    public StubServer(Path root) throws Exception {
        Path values = root.resolve("src/main/res/values");
        strings = readResources(values.resolve("strings.xml"), "string");
        List<String> signs = readArray(values.resolve("arrays.xml"), "signs");
        List<String> articles = readArray(values.resolve("arrays.xml"), "articles");
        List<String> cards = readArray(values.resolve("arrays.xml"), "tarot_cards");
        signNames = new String[signs.size()];
        signInternalNames = new String[signs.size()];
        for (int i = 0; i < signs.size(); i++) {
            String sign = signs.get(i);
            signNames[i] = sign.substring(sign.indexOf(' ') + 1);
            signInternalNames[i] = replaceUmlauts(signNames[i]).toLowerCase();
        }
        cardInternalNames = new String[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            String name = cards.get(i).split(";")[0].toLowerCase();
            for (String article : articles) {
                if (name.startsWith(article + " ")) {
                    name = name.substring(article.length() + 1);
                    break;
                }
            }
            cardInternalNames[i] = replaceUmlauts(name).replace(" ", "_");
        }
        texts = readTexts(root.resolve("stubs/server/texts.txt"));
        campaignsJson = new String(Files.readAllBytes(root.resolve("stubs/server/campaigns.json")), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TLS_PORT), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(root)));
        tlsServer.createContext("/", this::handle);
        tlsServer.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The TLS side's context: the self-signed certificate in stubs/server/tls.p12, issued to the
     * backends' host names.
     */
    public static SSLContext sslContext(Path root) throws Exception {
        char[] password = "stubserver".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.resolve("stubs/server/tls.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public void start() {
        server.start();
        tlsServer.start();
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
    }

    /**
     * One line per recorded request: the campaign tracking events and the push backend calls.
     */
    public List<String> recorded() {
        return recorded;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            Matcher tracking = TRACKING.matcher(path);
            if (path.startsWith("/horoskop/")) {
                handleHoroscope(exchange, path, query);
            } else if (path.equals("/impressum")) {
                send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>Impressum</h1><p>Astrowoche</p>"
                        + "<p>Diese Seite steht hier für das Impressum des Anbieters.</p></body></html>");
            } else if (CAMPAIGNS.matcher(path).matches() && "GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "application/json; charset=UTF-8", campaignsJson);
            } else if (tracking.matches() && "POST".equals(exchange.getRequestMethod())) {
                record(String.format("campaign %s tracking %s", tracking.group(1), tracking.group(2)));
                send(exchange, 200, "text/plain; charset=UTF-8", "OK");
            } else if (path.equals("/images/campaign.png")) {
                send(exchange, 200, "image/png", campaignImage());
            } else if (path.startsWith("/moses/push/")) {
                handleMoses(exchange, path.substring("/moses/push/".length()), query);
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void handleMoses(HttpExchange exchange, String call, Map<String, String> query) throws IOException {
        if (call.equals("createToken") || call.equals("saveAppEventLogger") || call.equals("delete")) {
            record("moses " + call + " " + query);
            send(exchange, 200, "text/plain; charset=UTF-8", "OK");
        } else {
            send(exchange, 404, "text/plain; charset=UTF-8", "not found");
        }
    }

    private void handleHoroscope(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (strings.get("url_horoscope_auth_username") + ":" + HOROSCOPE_PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"horoskop\"");
            send(exchange, 401, "text/plain; charset=UTF-8", "unauthorized");
            return;
        }
        String key = query.get(strings.get("url_horoscope_key_param_name"));
        String xml = null;
        if (key == null) {
            xml = null;
        } else if (path.equals(strings.get("url_horoscope_path_day"))) {
            LocalDate day = parseDay(key);
            xml = day == null ? null : dayXml(day);
        } else if (path.equals(strings.get("url_horoscope_path_tarot"))) {
            LocalDate day = parseDay(key);
            xml = day == null ? null : tarotXml(day);
        } else if (path.equals(strings.get("url_horoscope_path_week")) || path.equals(strings.get("url_horoscope_path_love"))) {
            Matcher m = WEEK_KEY.matcher(key);
            int week = m.matches() ? Integer.parseInt(m.group(1)) : 0;
            if (week >= 1 && week <= 53) {
                int year = Integer.parseInt(m.group(2));
                xml = path.equals(strings.get("url_horoscope_path_week")) ? weekXml(week, year) : loveXml(week, year);
            }
        } else if (path.equals(strings.get("url_horoscope_path_year"))) {
            xml = YEAR_KEY.matcher(key).matches() ? yearXml(Integer.parseInt(key)) : null;
        } else {
            send(exchange, 404, "text/plain; charset=UTF-8", "not found");
            return;
        }
        if (xml == null) {
            send(exchange, 400, "text/plain; charset=UTF-8", "bad key: " + key);
        } else {
            send(exchange, 200, "text/xml; charset=UTF-8", xml);
        }
    }

    private String dayXml(LocalDate day) {
        long seed = day.toEpochDay();
        return document("tageshoroskop", String.format("tag=\"%d\" monat=\"%d\" jahr=\"%d\"",
                day.getDayOfMonth(), day.getMonthValue(), day.getYear()), i -> element("intro", text("day.intro", seed + i))
                + element("vormittag", text("day.vormittag", seed + 2 * i))
                + element("nachmittag", text("day.nachmittag", seed + 3 * i))
                + element("abend", text("day.abend", seed + 4 * i))
                + "<sternzeichen name=\"" + signInternalNames[i] + "\">"
                + element("charakter", text("sign.charakter", i))
                + element("gerichte", text("sign.gerichte", i))
                + element("eigenschaften", text("sign.eigenschaften", i))
                + "</sternzeichen>");
    }

    private String tarotXml(LocalDate day) {
        long seed = day.toEpochDay();
        return document("tarottageskarte", String.format("tag=\"%d\" monat=\"%d\" jahr=\"%d\"",
                day.getDayOfMonth(), day.getMonthValue(), day.getYear()),
                i -> element("card", cardInternalNames[(int) Math.floorMod(seed + 5L * i, (long) cardInternalNames.length)]));
    }

    private String weekXml(int week, int year) {
        long seed = year * 53L + week;
        return document("wochenhoroskop", String.format("woche=\"%d\" jahr=\"%d\"", week, year),
                i -> element("ueberschrift", text("week.ueberschrift", seed + i))
                        + element("intro", text("week.intro", seed + 2 * i))
                        + element("text", text("week.text", seed + 3 * i))
                        + element("rat", text("week.rat", seed + i))
                        + element("motto", text("week.motto", seed + 2 * i))
                        + element("autor", text("week.autor", seed)));
    }

    private String yearXml(int year) {
        return document("jahreshoroskop", String.format("jahr=\"%d\"", year),
                i -> element("ueberschrift", text("year.ueberschrift", year + i))
                        + element("intro", text("year.intro", year + 2L * i))
                        + element("text", text("year.text", year + 3L * i)));
    }

    /**
     * The love text of each sign is "intro ||Sign text ||Sign text …", one part per sign.
     */
    private String loveXml(int week, int year) {
        long seed = year * 53L + week;
        return document("liebeshoroskop", String.format("woche=\"%d\" jahr=\"%d\"", week, year), i -> {
            StringBuilder text = new StringBuilder(text("love.intro", seed + i));
            for (int j = 0; j < signNames.length; j++) {
                text.append(" ||").append(signNames[j]).append(' ').append(text("love.text", seed + i + j));
            }
            return element("ueberschrift", text("love.ueberschrift", seed + i)) + element("text", text.toString());
        });
    }

    /**
     * The root element with one "horoskop" element per sign, whose content the function gives for
     * the sign's position.
     */
    private String document(String root, String attributes, IntFunction<String> horoscope) {
        StringBuilder xml = new StringBuilder("<" + root + " " + attributes + ">");
        for (int i = 0; i < signInternalNames.length; i++) {
            xml.append("<horoskop sternzeichen=\"").append(signInternalNames[i]).append("\">")
                    .append(horoscope.apply(i)).append("</horoskop>");
        }
        return xml.append("</").append(root).append(">").toString();
    }

    private String text(String section, long index) {
        List<String> sentences = texts.get(section);
        return sentences.get((int) Math.floorMod(index, (long) sentences.size()));
    }

    private static LocalDate parseDay(String key) {
        Matcher m = DAY_KEY.matcher(key);
        if (m.matches()) {
            try {
                return LocalDate.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
            } catch (DateTimeException e) {
                return null;
            }
        }
        return null;
    }

    private void record(String line) {
        recorded.add(line);
        System.out.println("stub server: " + line);
    }

    private static byte[] campaignImage() throws IOException {
        BufferedImage image = new BufferedImage(114, 114, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x26, 0xA6, 0x9A));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String replaceUmlauts(String s) {
        return s.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue");
    }

    private static Map<String, String> readResources(Path file, String tag) throws Exception {
        Map<String, String> values = new LinkedHashMap<String, String>();
        NodeList nodes = parse(file).getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            values.put(element.getAttribute("name"), element.getTextContent());
        }
        return values;
    }

    private static List<String> readArray(Path file, String name) throws Exception {
        List<String> items = new ArrayList<String>();
        NodeList arrays = parse(file).getElementsByTagName("string-array");
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            if (array.getAttribute("name").equals(name)) {
                NodeList itemNodes = array.getElementsByTagName("item");
                for (int j = 0; j < itemNodes.getLength(); j++) {
                    items.add(itemNodes.item(j).getTextContent());
                }
            }
        }
        return items;
    }

    private static Document parse(Path file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
    }

    /**
     * Sections start with "[name]"; every other non-empty line that is no "#" comment is one text.
     */
    private static Map<String, List<String>> readTexts(Path file) throws IOException {
        Map<String, List<String>> sections = new LinkedHashMap<String, List<String>>();
        List<String> current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new ArrayList<String>();
                sections.put(line.substring(1, line.length() - 1), current);
            } else if (!line.isEmpty() && !line.startsWith("#") && current != null) {
                current.add(line);
            }
        }
        return sections;
    }
}
