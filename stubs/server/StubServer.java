/*
 * Stand-in for the two servers the app talks to, which can't be had here: the shop's portal
 * (https://www.vehicle-portal.example/ESticker/GetVehicle) and the store locator
 * (https://www.storelocator.example/ESticker/GetStoreLocations). JDK only, HTTPS on 127.0.0.1:443.
 *
 *   java stubs/server/StubServer.java [DIR [PARENT_PID]]
 *
 * At start it makes in DIR (default target/stub): a self-signed certificate naming both hosts
 * (server.p12), a trust store holding only it (truststore.p12, password "stubpass") and a hosts
 * file mapping both names to 127.0.0.1; the app's JVM gets -Djdk.net.hosts.file=DIR/hosts,
 * -Djavax.net.ssl.trustStore=DIR/truststore.p12 and -Djavax.net.ssl.trustStorePassword=stubpass.
 * DIR/ready appears once it serves. With PARENT_PID it ends when that process ends.
 *
 * Answers come from the files in data/CLIENT/ beside this file (CLIENT is the posted
 * appClientName): vehicles.txt and stores.txt, '|'-separated, a header line of attribute names.
 */

import com.sun.net.httpserver.HttpExchange;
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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts an HTTPS server on loopback with a freshly made or reused self-signed key, then answers
 * two form-posting endpoints with XML built from pipe-separated data files. main prepares the
 * directory, certificates and hosts file, builds the TLS context and registers one handler per
 * path. Each request passes through form, then getVehicle or getStoreLocations, which read rows
 * and render each row with element, and finally through answer. The ready marker is written only
 * after start, so a launcher polling for it knows requests will be accepted.
 */
public class StubServer {
    static final String PASSWORD = "stubpass";
    static final String HOSTS = "www.vehicle-portal.example www.storelocator.example";
    /**
     * Relative to the working directory unless the stub.data property is set, so the default only
     * works when launched from the project root.
     */
    static final Path DATA = Path.of(System.getProperty("stub.data", "stubs/server/data"));

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "target/stub");
        // If the given process is already gone, the server exits at once instead of serving with
        // no owner.
        if (args.length > 1) {
            ProcessHandle.of(Long.parseLong(args[1])).ifPresentOrElse(
                    parent -> parent.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
        }
        Files.createDirectories(dir);
        // A marker left from an earlier run would tell a waiting launcher the server is up before
        // this one is.
        Files.deleteIfExists(dir.resolve("ready"));
        makeCertificates(dir);
        // localhost is listed too because a JVM using jdk.net.hosts.file resolves names only from
        // that file.
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost " + HOSTS + "\n");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the key managers supply the
        // self-signed key for the handshake.
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Contexts match by path prefix, and the handlers do not check the HTTP method.
        server.createContext("/ESticker/GetVehicle", exchange -> answer(exchange, getVehicle(form(exchange))));
        server.createContext("/ESticker/GetStoreLocations", exchange -> answer(exchange, getStoreLocations(form(exchange))));
        server.start();
        Files.writeString(dir.resolve("ready"), "");
        System.out.println("StubServer: serving " + HOSTS + " on https://127.0.0.1:443, data from " + DATA);
    }

    static void makeCertificates(Path dir) throws Exception {
        // The trust store is the last file written, so its presence means an earlier run finished
        // all three keytool steps.
        if (Files.exists(dir.resolve("truststore.p12"))) {
            return;
        }
        // Uses keytool from the running JDK, so nothing depends on PATH.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String server = dir.resolve("server.p12").toString();
        String cer = dir.resolve("stub.cer").toString();
        // The subject alternative name lists every host, e.g. hosts "h1 h2" become
        // "SAN=dns:h1,dns:h2", so one certificate passes hostname checks for both.
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=www.vehicle-portal.example", "-ext", "SAN=dns:" + HOSTS.replace(" ", ",dns:"),
                "-storetype", "PKCS12", "-keystore", server, "-storepass", PASSWORD, "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", server, "-storepass", PASSWORD, "-file", cer);
        // The client trusts a store holding only this exported certificate, not the private key.
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cer, "-storetype", "PKCS12",
                "-keystore", dir.resolve("truststore.p12").toString(), "-storepass", PASSWORD);
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A failing keytool step aborts startup before the ready marker is written.
        if (process.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Pairs without '=' or with an empty name are skipped, and a repeated name keeps its last
        // value: "a=1&b&=2&a=3" gives {a=3}. An empty body gives an empty map.
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        System.out.println("StubServer: " + exchange.getRequestURI() + " " + form);
        return form;
    }

    static void answer(HttpExchange exchange, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // The exact length is sent first, so the body is fixed-length; closing the stream
        // completes the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The rows of data/CLIENT/FILE, each as attribute name to value; none for an unknown client.
    static List<Map<String, String>> rows(String client, String file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        Path path = DATA.resolve(client == null ? "" : client).resolve(file);
        // The pattern allows only letters, digits, '_' and '-', so a name such as ".." cannot
        // reach outside DATA.
        if (client == null || !client.matches("[A-Za-z0-9_-]+") || !Files.exists(path)) {
            return rows;
        }
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        // The file needs a header line; an empty file makes get(0) throw. Limit -1 keeps trailing
        // empty fields: "a||" splits into three.
        String[] names = lines.get(0).split("\\|", -1);
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] values = line.split("\\|", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                // Short lines are padded with empty values and extra values dropped: names a|b|c
                // and line "x|y" give c="".
                row.put(names[i], i < values.length ? values[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    static String getVehicle(Map<String, String> form) throws IOException {
        String id = form.getOrDefault("appVIN", "");
        for (Map<String, String> vehicle : rows(form.get("appClientName"), "vehicles.txt")) {
            // The ID comparison ignores case and the first matching row wins; a missing appVIN
            // matches only a row with an empty ID.
            if (vehicle.get("vehicleID").equalsIgnoreCase(id)) {
                // A known vehicle with no oil change date gets its own status and none of its
                // attributes.
                if (vehicle.get("lastOilChangeDate").isEmpty()) {
                    return "<eSticker status=\"No Oil Change History\"/>";
                }
                return "<eSticker status=\"Success\">" + element("vehicle", vehicle) + "</eSticker>";
            }
        }
        return "<eSticker status=\"No Data\"/>";
    }

    static String getStoreLocations(Map<String, String> form) throws IOException {
        List<Map<String, String>> stores = rows(form.get("appClientName"), "stores.txt");
        // An unknown client, or a file with only a header, gives No Data rather than an empty
        // Success list.
        if (stores.isEmpty()) {
            return "<storeLocations status=\"No Data\"/>";
        }
        StringBuilder xml = new StringBuilder("<storeLocations status=\"Success\">");
        for (Map<String, String> store : stores) {
            xml.append(element("storeLocation", store));
        }
        return xml.append("</storeLocations>").toString();
    }

    // An element whose attributes are the row's non-empty values.
    static String element(String name, Map<String, String> row) {
        StringBuilder xml = new StringBuilder("<").append(name);
        // Rows are LinkedHashMaps, so attributes follow the file's column order.
        row.forEach((key, value) -> {
            if (!value.isEmpty()) {
                // '&' is escaped first so the entities added afterwards are not escaped again: a"b
                // becomes a&quot;b.
                xml.append(' ').append(key).append("=\"").append(value.replace("&", "&amp;")
                        .replace("\"", "&quot;").replace("<", "&lt;")).append('"');
            }
        });
        return xml.append("/>").toString();
    }
}
