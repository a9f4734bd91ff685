// Stand-in for the subtitle sites the app calls, which can't be reached here: the OpenSubtitles
// XML-RPC API (api.opensubtitles.org) with its zip downloads (dl.opensubtitles.org), and the
// Subscene pages (subscene.com). It answers only the calls the app makes, searching the catalogue
// in stubs/sites/catalogue and building each zip from the catalogue's subtitle text. The app
// reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so the app's URLs stay as they are.
package com.talrotec.android.subloader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SubtitleSites {

    /** One language as each site names it. */
    private static final class Language {
        String iso, os, scId, scName;
    }

    /** One subtitle of the catalogue. */
    private static final class Sub {
        String id, iso, movie, release, hash, file;
        boolean hearingImpaired;
        long byteSize;
    }

    private final Map<String, Language> languages = new LinkedHashMap<>();
    private final List<Sub> subs = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    private SubtitleSites() throws IOException {
        loadCatalogue();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on a free port of 127.0.0.1. */
    public static SubtitleSites start() throws IOException {
        return new SubtitleSites();
    }

    /** Points this JVM's HTTP at the stand-in, as a proxy for every site. */
    public SubtitleSites useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void loadCatalogue() throws IOException {
        for (String line : resourceText("catalogue.txt").split("\n")) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("lang")) {
                Language language = new Language();
                language.iso = f[1];
                language.os = f[2];
                language.scId = f[3];
                language.scName = f[4];
                languages.put(language.iso, language);
            } else if (f[0].equals("sub")) {
                Sub sub = new Sub();
                sub.id = f[1];
                sub.iso = f[2];
                sub.movie = f[3];
                sub.release = f[4];
                sub.hearingImpaired = f[5].equals("1");
                sub.hash = f[6];
                sub.byteSize = f[7].isEmpty() ? -1 : Long.parseLong(f[7]);
                sub.file = f[8];
                subs.add(sub);
            }
        }
    }

    private static String resourceText(String name) throws IOException {
        try (InputStream in = SubtitleSites.class.getResourceAsStream("/catalogue/" + name)) {
            if (in == null) {
                throw new IOException("Not in the catalogue: " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    // ---- routing: the proxy receives absolute URIs, so the host tells the sites apart

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String path = uri.getPath();
            if ("api.opensubtitles.org".equals(host) && path.equals("/xml-rpc")) {
                send(exchange, 200, "text/xml", xmlRpc(exchange.getRequestBody()).getBytes(StandardCharsets.UTF_8));
            } else if ("dl.opensubtitles.org".equals(host) && path.startsWith("/en/download/subad/")) {
                sendZip(exchange, lastSegment(path));
            } else if ("subscene.com".equals(host) && path.equals("/subtitles/release")) {
                String query = queryParameters(uri.getRawQuery()).getOrDefault("q", "");
                String page = subsceneSearchPage(query, cookie(exchange, "LanguageFilter"));
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else if ("subscene.com".equals(host) && path.startsWith("/subtitle/download/")) {
                sendZip(exchange, lastSegment(path));
            } else if ("subscene.com".equals(host) && path.startsWith("/subtitles/") && find(lastSegment(path)) != null) {
                // The subtitle page holds only its download link here, while the real page shows
                // much more around it.
                String page = "<html><body><div class=\"download\"><a id=\"downloadButton\" href=\"/subtitle/download/"
                        + lastSegment(path) + "\">Download</a></div></body></html>";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, String> queryParameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv[0].equals(name) && kv.length > 1) {
                        return kv[1];
                    }
                }
            }
        }
        return "";
    }

    // ---- search

    private Sub find(String id) {
        for (Sub sub : subs) {
            if (sub.id.equals(id)) {
                return sub;
            }
        }
        return null;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Every word of the one text stands among the words of the other. */
    private static boolean allWordsIn(String text, String other) {
        List<String> words = words(text);
        return !words.isEmpty() && words(other).containsAll(words);
    }

    /** The languages whose code (as the given site names it) is in the comma list; all when empty. */
    private boolean inLanguages(Sub sub, String codes, boolean subscene) {
        if (codes == null || codes.isEmpty() || codes.equals("all")) {
            return true;
        }
        Language language = languages.get(sub.iso);
        return Arrays.asList(codes.split(",")).contains(subscene ? language.scId : language.os);
    }

    // ---- Subscene pages: the release search finds the releases named by every word of the query

    private String subsceneSearchPage(String query, String languageFilter) {
        StringBuilder rows = new StringBuilder();
        for (Sub sub : subs) {
            if (allWordsIn(query, sub.release) && inLanguages(sub, languageFilter, true)) {
                Language language = languages.get(sub.iso);
                String href = "/subtitles/" + String.join("-", words(sub.movie)) + "/"
                        + language.scName.toLowerCase().replaceAll("[^a-z]+", "-") + "/" + sub.id;
                // Each row has only the link, language, release name and hearing-impaired cell
                // here; the real rows also have cells for the uploader and the comment.
                rows.append("<tr><td class=\"a1\"><a href=\"").append(href).append("\"><span>")
                        .append(language.scName).append("</span><span>").append(sub.release)
                        .append("</span></a></td><td class=\"").append(sub.hearingImpaired ? "a41" : "a40")
                        .append("\"></td></tr>");
            }
        }
        return "<html><body><div class=\"content\"><table><tbody>" + rows + "</tbody></table></div></body></html>";
    }

    // ---- zips: a note first, then the subtitle file, as the real sites' zips hold them

    private void sendZip(HttpExchange exchange, String id) throws IOException {
        Sub sub = find(id);
        if (sub == null) {
            send(exchange, 404, "text/plain", "No such subtitle".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Downloaded from the subtitle sites stand-in.txt"));
            zip.write(("Subtitle " + sub.id + " of " + sub.movie + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(sub.release + ".srt"));
            zip.write(resourceText(sub.file).getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    // ---- OpenSubtitles XML-RPC: LogIn and SearchSubtitles, by hash and size, or by a query that
    // names the movie

    private String xmlRpc(InputStream body) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body);
        String method = document.getElementsByTagName("methodName").item(0).getTextContent().trim();
        List<Object> params = new ArrayList<>();
        for (Element param : children(document.getDocumentElement(), "params", "param")) {
            params.add(parseValue(child(param, "value")));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (method.equals("LogIn")) {
            // Any LogIn succeeds here, whatever user name, password and user agent it sends,
            // whereas the real API checks them. Each login adds a fresh random token. Tokens are
            // kept until the server stops and never expire, and there is no LogOut: it falls to
            // the 405 answer below.
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            result.put("token", token);
            result.put("status", "200 OK");
        } else if (method.equals("SearchSubtitles") && tokens.contains(params.get(0))) {
            List<Object> data = new ArrayList<>();
            for (Object query : (List<?>) params.get(1)) {
                data.addAll(searchOpenSubtitles((Map<?, ?>) query));
            }
            result.put("data", data.isEmpty() ? Boolean.FALSE : data);
            result.put("status", "200 OK");
        } else if (method.equals("SearchSubtitles")) {
            result.put("status", "401 Unauthorized");
        } else {
            result.put("status", "405 Method not allowed");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><methodResponse><params><param>"
                + serializeValue(result) + "</param></params></methodResponse>";
    }

    private List<Object> searchOpenSubtitles(Map<?, ?> query) {
        List<Object> found = new ArrayList<>();
        String hash = (String) query.get("moviehash");
        Object byteSize = query.get("moviebytesize");
        String text = (String) query.get("query");
        for (Sub sub : subs) {
            boolean byHash = hash != null && byteSize != null
                    && hash.equals(sub.hash) && Long.parseLong(byteSize.toString()) == sub.byteSize;
            boolean byText = hash == null && text != null && allWordsIn(sub.movie, text);
            if ((byHash || byText) && inLanguages(sub, (String) query.get("sublanguageid"), false)) {
                // Each row carries only these seven fields, while the real API returns many more
                // for each subtitle, such as its file name, rating and download count.
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("IDSubtitleFile", sub.id);
                row.put("ISO639", sub.iso);
                row.put("MovieReleaseName", sub.release);
                row.put("MovieName", sub.movie);
                row.put("ZipDownloadLink", "http://dl.opensubtitles.org/en/download/subad/" + sub.id);
                row.put("SubHearingImpaired", sub.hearingImpaired ? "1" : "0");
                row.put("MatchedBy", byHash ? "moviehash" : "fulltext");
                found.add(row);
            }
        }
        return found;
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    /** The elements named last under the one element named first, below parent. */
    private static List<Element> children(Element parent, String containerName, String name) {
        List<Element> children = new ArrayList<>();
        Element container = child(parent, containerName);
        for (Node node = container == null ? null : container.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Object parseValue(Element value) {
        Element typed = null;
        for (Node node = value.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                typed = (Element) node;
            }
        }
        if (typed == null) {
            return value.getTextContent();
        }
        switch (typed.getNodeName()) {
            case "struct":
                Map<String, Object> struct = new LinkedHashMap<>();
                for (Node node = typed.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element) {
                        struct.put(child((Element) node, "name").getTextContent().trim(),
                                parseValue(child((Element) node, "value")));
                    }
                }
                return struct;
            case "array":
                List<Object> array = new ArrayList<>();
                for (Element item : children(typed, "data", "value")) {
                    array.add(parseValue(item));
                }
                return array;
            case "int":
            case "i4":
            case "i8":
                return Long.parseLong(typed.getTextContent().trim());
            case "boolean":
                return typed.getTextContent().trim().equals("1");
            // Doubles, dates and base64 stay as their raw text here, whereas XML-RPC gives them
            // their own types and decodes base64.
            default:
                return typed.getTextContent();
        }
    }

    private static String serializeValue(Object object) {
        StringBuilder xml = new StringBuilder("<value>");
        if (object instanceof Map) {
            xml.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) object).entrySet()) {
                xml.append("<member><name>").append(member.getKey()).append("</name>")
                        .append(serializeValue(member.getValue())).append("</member>");
            }
            xml.append("</struct>");
        } else if (object instanceof List) {
            xml.append("<array><data>");
            for (Object item : (List<?>) object) {
                xml.append(serializeValue(item));
            }
            xml.append("</data></array>");
        } else if (object instanceof Boolean) {
            xml.append("<boolean>").append((Boolean) object ? 1 : 0).append("</boolean>");
        } else {
            xml.append("<string>").append(escape(String.valueOf(object))).append("</string>");
        }
        return xml.append("</value>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
