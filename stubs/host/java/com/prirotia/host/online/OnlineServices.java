// Replacement for the app's online services (web account, song drive, app stats, song info, lyrics search),
// which can't be had here: one HTTPS server answering the endpoints the app calls, at the hosts its code names.
package com.prirotia.host.online;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The names are pointed at the bind address from outside the app (a hosts file through
 * -Djdk.net.hosts.file) and its certificate is trusted through -Djavax.net.ssl.trustStore; both
 * are made by build/online-cert.sh. The key pair is read from the system property
 * "online.keystore" (default target/online/server.p12, password "changeit").
 * Tests start it with start(address) and read what it received with received(name), where name
 * is the API action (download, set_lyrics, song_info...) or the page (getUpdate, drive1_upload,
 * drive1_download, count_app_v2).
 */
public class OnlineServices {

    public static final String SHARE = "www.share-service.example", DRIVE = "api.songdrive.example", STATS = "www.app-stats.example";
    public static final int PORT = 443;
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int KEEP = 50;

    private static OnlineData data = OnlineData.load();
    private static final Map<String, List<Map<String, String>>> RECEIVED = new HashMap<>();
    private static HttpsServer server;
    private static ExecutorService pool;
    private static String address;

    /** Alone, on 127.0.0.1; the port is the first argument (default 8443). */
    public static void main(String[] args) throws Exception {
        start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        Thread.currentThread().join();
    }

    /** Serves on port 443 of the given address; a second call for the same address does nothing. */
    public static void start(String bindAddress) throws Exception {
        start(bindAddress, PORT);
    }

    public static synchronized void start(String bindAddress, int port) throws Exception {
        if ((bindAddress + ":" + port).equals(address)) {
            return;
        }
        stop();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("online.keystore", "target/online/server.p12"))) {
            keys.load(in, PASSWORD);
        }
        // The JDK's own TLS, whatever provider the test JVM put first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        initCurves(ssl);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(bindAddress), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", OnlineServices::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "online-services");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        address = bindAddress + ":" + port;
        System.out.println("[online] serving " + SHARE + ", " + DRIVE + ", " + STATS + " on " + address);
    }

    /**
     * The JDK's TLS reads its elliptic-curve groups once, from the first "EC" provider. Robolectric puts
     * Conscrypt first, which lacks some of them, so they are read here with Conscrypt set aside.
     */
    private static void initCurves(SSLContext ssl) {
        java.security.Provider[] providers = java.security.Security.getProviders();
        if (providers.length == 0 || !providers[0].getName().equals("Conscrypt")) {
            ssl.createSSLEngine();
            return;
        }
        java.security.Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine();
        } finally {
            java.security.Security.insertProviderAt(providers[0], 1);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
        }
        server = null;
        address = null;
    }

    /** Reloads the data file and forgets what was received. */
    public static synchronized void reset() {
        data = OnlineData.load();
        clearReceived();
    }

    public static OnlineData data() {
        return data;
    }

    // ---- what the services received ----

    /** The parameters received under this name, oldest first. */
    public static List<Map<String, String>> received(String name) {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED.getOrDefault(name, new ArrayList<>()));
        }
    }

    public static Map<String, String> lastReceived(String name) {
        List<Map<String, String>> list = received(name);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static void clearReceived() {
        synchronized (RECEIVED) {
            RECEIVED.clear();
        }
    }

    // ---- requests ----

    private static void handle(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = type.startsWith("multipart/form-data")
                    ? multipart(new String(body, StandardCharsets.UTF_8), type.replaceAll(".*boundary=", ""))
                    : form(new String(body, StandardCharsets.UTF_8));
            OnlineData d = data;
            switch (host + path) {
                case SHARE + "/login_v2/api.php":
                    record(host + path, p.getOrDefault("action", ""), p);
                    reply = d.api(p);
                    break;
                case SHARE + "/login/getUpdate.php":
                    record(host + path, "getUpdate", p);
                    reply = d.getUpdate(p);
                    break;
                case DRIVE + "/api/drive/drive1_upload.php":
                    record(host + path, "drive1_upload", p);
                    reply = d.driveUpload(p);
                    break;
                case DRIVE + "/api/drive/drive1_download.php":
                    record(host + path, "drive1_download", p);
                    reply = d.driveDownload(p);
                    break;
                case STATS + "/count_app_v2.php":
                    record(host + path, "count_app_v2", p);
                    reply = d.count(p);
                    break;
                default:
                    System.out.println("[online] " + host + path + " not found");
                    status = 404;
                    reply = "";
            }
        } catch (Exception e) {
            System.out.println("[online] " + host + path + " failed: " + e);
            status = 500;
            reply = "";
        }
        try {
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private static void record(String where, String name, Map<String, String> map) {
        synchronized (RECEIVED) {
            List<Map<String, String>> list = RECEIVED.computeIfAbsent(name, k -> new ArrayList<>());
            list.add(new LinkedHashMap<>(map));
            if (list.size() > KEEP) {
                list.remove(0);
            }
        }
        String s = map.toString();
        System.out.println("[online] " + where + " " + name + " " + (s.length() > 160 ? s.substring(0, 160) + "..." : s));
    }

    /** The app's form posts, decoded as a web server decodes application/x-www-form-urlencoded. */
    static Map<String, String> form(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** Download.sendPostLarge: one part a field, named in Content-Disposition, the value raw UTF-8. */
    static Map<String, String> multipart(String body, String boundary) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String value = part.substring(head + 4);
            p.put(part.substring(name + 6, part.indexOf('"', name + 6)), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return p;
    }
}
