/*
 * Stand-in for the two outside services that singleModuleCheck asks: the Maven Central search
 * service (GET /solrsearch/select, asked by MavenStaleChecker) and the OSV vulnerability service
 * (POST /v1/query, asked by DependencyScanner). It is not either service: it answers from the two
 * data files beside it, releases.txt and advisories.txt, over HTTPS on loopback.
 *
 * Run as: java StubServices.java <keystore.p12> <password> <data dir> <port file>
 * It listens on a free loopback port and writes that port to the port file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServices {

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Map<String, String> releases = read(Path.of(args[2], "releases.txt"));
        Map<String, String> advisories = read(Path.of(args[2], "advisories.txt"));

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/solrsearch/select", exchange -> search(exchange, releases));
        server.createContext("/v1/query", exchange -> query(exchange, advisories));
        server.start();
        Files.writeString(Path.of(args[3]), String.valueOf(server.getAddress().getPort()));
    }

    /** Lines "group:artifact:version value"; blank lines and lines starting with # are skipped. */
    private static Map<String, String> read(Path file) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            map.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return map;
    }

    /** q=g:G a:A v:V gives the release of that version, with its date as epoch milliseconds. */
    private static void search(HttpExchange exchange, Map<String, String> releases) throws IOException {
        String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("q=g:(\\S+) a:(\\S+) v:([^\\s&]+)").matcher(query);
        StringBuilder docs = new StringBuilder();
        if (m.find()) {
            String date = releases.get(m.group(1) + ":" + m.group(2) + ":" + m.group(3));
            if (date != null) {
                long timestamp = LocalDate.parse(date).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
                docs.append(String.format("{\"g\":\"%s\",\"a\":\"%s\",\"v\":\"%s\",\"timestamp\":%d}",
                        m.group(1), m.group(2), m.group(3), timestamp));
            }
        }
        int found = docs.length() == 0 ? 0 : 1;
        answer(exchange, "{\"response\":{\"numFound\":" + found + ",\"docs\":[" + docs + "]}}");
    }

    /** The body names the package as group:artifact and its version; the answer lists the advisory ids. */
    private static void query(HttpExchange exchange, Map<String, String> advisories) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        Matcher version = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        String ids = name.find() && version.find() ? advisories.get(name.group(1) + ":" + version.group(1)) : null;
        if (ids == null || ids.isEmpty()) {
            answer(exchange, "{}");
            return;
        }
        StringBuilder vulns = new StringBuilder();
        for (String id : ids.split(",")) {
            vulns.append(vulns.length() == 0 ? "" : ",").append("{\"id\":\"").append(id.trim()).append("\"}");
        }
        answer(exchange, "{\"vulns\":[" + vulns + "]}");
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
