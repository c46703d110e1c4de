// Stand-in for the PC presentation program (a host that can't be had here): a plain server
// speaking the app's transports (SOAP over HTTP on 3888 and 3777, TCP 35469, UDP 3808).
package com.prirotia.host.pc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.SecurityCompatApp;
import com.prirotia.holyrics.webservice.Pack;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Run alone (main) it serves on 127.0.0.1; tests start it in-process with start(address) and
 * read what it received with received(name) / lastReceived(name).
 */
public class PcStandIn {

    public static final String NS = "http://webservice.holyrics.prirotia.com/";
    public static final int PORT_WS = 3888, PORT_BIBLE = 3777, PORT_TCP = 35469, PORT_UDP = 3808;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int KEEP = 50;

    /** A request as the PC sees it: its name, its map (Pack map or argN) and positional args. */
    public static class Req {
        public final String name;
        public final Map<String, String> map;
        public final List<String> args;

        Req(String name, Map<String, String> map, List<String> args) {
            this.name = name;
            this.map = map;
            this.args = args;
        }

        String s(String key) {
            return map.getOrDefault(key, "");
        }

        boolean b(String key) {
            return Boolean.parseBoolean(s(key));
        }

        long n(String key, long def) {
            try {
                return Long.parseLong(s(key).trim());
            } catch (Exception ex) {
                return def;
            }
        }
    }

    /** Ends a handler with {key_ok:false, key_error:code}. */
    static class Fail extends RuntimeException {
        Fail(String code) {
            super(code, null, false, false);
        }
    }

    /** A reply that is plain text, not a Pack. */
    static final class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    /** Fills out (the reply Pack map), or returns a Raw reply; any other return value is ignored. */
    interface Handler {
        Object handle(PcData d, Req q, Map<String, Object> out) throws Exception;
    }

    static class Route {
        final String password;
        final Handler handler;

        Route(String password, Handler handler) {
            this.password = password;
            this.handler = handler;
        }
    }

    static final Map<String, Route> WS = new HashMap<>();
    static final Map<String, Route> MEDIA = new HashMap<>();
    static final Map<String, Route> BIBLE = new HashMap<>();

    static {
        PcRequests.register();
        PcMedia.register();
        PcBible.register();
    }

    static void on(Map<String, Route> routes, String name, String password, Handler h) {
        routes.put(name, new Route(password, h));
    }

    private static PcData data = PcData.load();
    private static final Map<String, List<Map<String, String>>> RECEIVED = new HashMap<>();
    private static String address;
    private static final List<HttpServer> HTTP = new ArrayList<>();
    private static final List<DatagramSocket> UDP = new ArrayList<>();
    private static ServerSocket tcp;
    private static ExecutorService pool;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "127.0.0.1");
        Thread.currentThread().join();
    }

    /** Serves on the given address; a second call for the same address does nothing. */
    public static synchronized void start(String bindAddress) throws Exception {
        if (bindAddress.equals(address)) {
            return;
        }
        stop();
        // Another class loader's copy (e.g. another Robolectric sandbox) may hold the ports.
        Object other = System.getProperties().get(PcStandIn.class.getName());
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        System.setProperty("java.awt.headless", "true");
        InetAddress ip = InetAddress.getByName(bindAddress);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pc-stand-in");
            t.setDaemon(true);
            return t;
        });
        try {
            http(ip, PORT_WS, "/holyricsWS", WS);
            http(ip, PORT_BIBLE, "/remoteControlBibleWS", BIBLE);
            ServerSocket server = tcp = new ServerSocket(PORT_TCP, 50, ip);
            pool.execute(() -> PcTcp.acceptLoop(server));
            udp(ip, ip);
            if (!ip.isLoopbackAddress()) {
                // A socket bound to a unicast address gets no broadcasts: listen on those too.
                udp(InetAddress.getByName("255.255.255.255"), ip);
                NetworkInterface nif = NetworkInterface.getByInetAddress(ip);
                for (InterfaceAddress a : nif == null ? new ArrayList<InterfaceAddress>() : nif.getInterfaceAddresses()) {
                    if (a.getAddress().equals(ip) && ip.getAddress().length == 4 && a.getNetworkPrefixLength() < 31) {
                        // the subnet broadcast, from the prefix (the interface may report none)
                        int bits = java.nio.ByteBuffer.wrap(ip.getAddress()).getInt() | (-1 >>> a.getNetworkPrefixLength());
                        udp(InetAddress.getByAddress(java.nio.ByteBuffer.allocate(4).putInt(bits).array()), ip);
                    }
                }
            }
        } catch (Exception ex) {
            stop();
            throw ex;
        }
        address = bindAddress;
        System.getProperties().put(PcStandIn.class.getName(), (Runnable) PcStandIn::stop);
        System.out.println("[pc] stand-in serving on " + bindAddress);
    }

    public static synchronized void stop() {
        for (HttpServer s : HTTP) {
            s.stop(0);
        }
        HTTP.clear();
        for (DatagramSocket s : UDP) {
            s.close();
        }
        UDP.clear();
        close(tcp);
        tcp = null;
        if (pool != null) {
            pool.shutdownNow();
        }
        address = null;
    }

    /** Reloads the data file and forgets what was received. */
    public static synchronized void reset() {
        data = PcData.load();
        clearReceived();
    }

    public static PcData data() {
        return data;
    }

    // ---- what the PC received ----

    /** The maps received under this request name (or SOAP method / TCP request_type), oldest first. */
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

    static void record(String where, String name, Map<String, String> map) {
        synchronized (RECEIVED) {
            List<Map<String, String>> list = RECEIVED.computeIfAbsent(name, k -> new ArrayList<>());
            list.add(new LinkedHashMap<>(map));
            if (list.size() > KEEP) {
                list.remove(0);
            }
        }
        String s = map.toString();
        System.out.println("[pc] " + where + " " + name + " " + (s.length() > 160 ? s.substring(0, 160) + "..." : s));
    }

    // ---- SOAP over HTTP ----

    private static void http(InetAddress ip, int port, String path, Map<String, Route> routes) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(ip, port), 50);
        server.createContext(path, ex -> {
            try {
                String body;
                if ("GET".equals(ex.getRequestMethod())) {
                    body = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"" + NS + "\"/>";
                } else {
                    body = soap(routes == BIBLE ? "bible" : "ws", routes, ex.getRequestBody());
                }
                reply(ex, 200, body);
            } catch (Exception e) {
                System.out.println("[pc] " + path + " failed: " + e);
                reply(ex, 500, "");
            }
        });
        server.setExecutor(pool);
        server.start();
        HTTP.add(server);
    }

    private static void reply(HttpExchange ex, int status, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    /** Reads the method element and its argN children, runs the call, wraps the result. */
    private static String soap(String service, Map<String, Route> routes, InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(in);
        Element body = child(doc.getDocumentElement(), "Body");
        Element method = child(body, null);
        List<String> args = new ArrayList<>();
        for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                args.add(n.getTextContent());
            }
        }
        String m = method.getLocalName();
        String result = call(service, m, routes, args);
        String ret = result == null ? "" : "<return>" + xml(result) + "</return>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns2:" + m + "Response xmlns:ns2=\"" + NS + "\">" + ret + "</ns2:" + m + "Response></S:Body></S:Envelope>";
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no element " + localName);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * webService/ws dispatch on map.request, other methods on their own name. A Pack holding
     * pack64 is the encrypted media envelope. Returns the text of the reply's return element.
     */
    static String call(String service, String method, Map<String, Route> routes, List<String> args) {
        Map<String, String> map = args.isEmpty() ? null : parse(args.get(0));
        if (map == null) {
            map = new LinkedHashMap<>();
            for (int i = 0; i < args.size(); i++) {
                map.put("arg" + i, args.get(i));
            }
        }
        boolean ws = method.equals("webService") || method.equals("ws");
        String name = ws ? map.getOrDefault("request", "") : method;
        if (ws && routes == WS && map.containsKey("pack64")) {
            return media(name, map);
        }
        Object r = dispatch(routes.get(name), new Req(name, map, args));
        record(service, name, map);
        return method.equals("exit") ? null : r instanceof String ? (String) r : pack((Map<String, Object>) r);
    }

    /** Runs a route under the state lock; a Fail or error becomes the error Pack map. */
    static Object dispatch(Route route, Req q) {
        Map<String, Object> out = ok();
        try {
            if (route == null) {
                throw new Fail("not_found");
            }
            String pwd = route.password == null ? "" : data.password(route.password);
            if (!pwd.isEmpty() && !pwd.equals(q.s("password")) && !registered(q)) {
                throw new Fail("invalid_password");
            }
            synchronized (data) {
                Object r = route.handler.handle(data, q, out);
                return r instanceof Raw ? ((Raw) r).text : out;
            }
        } catch (Fail f) {
            return error(f.getMessage());
        } catch (Exception ex) {
            System.out.println("[pc] " + q.name + " error: " + ex);
            return error("exception");
        }
    }

    /**
     * A phone registered on the PC passes in place of the password when its pwd2_token and the pack's chksum
     * are those the app makes (AppAccess.setupPwd2, Pack.toJSon) from the token the PC gave it and the key it
     * sent at registration. A phone the PC does not know does not pass.
     */
    private static boolean registered(Req q) {
        Map<String, String> device = data.device(q.s("pwd2id"));
        if (device == null || q.args.isEmpty() || !q.map.containsKey("pwd2_token")) {
            return false;
        }
        String key = device.get("key"), body = q.args.get(0);
        JsonElement chksum = JsonParser.parseString(body).getAsJsonObject().get("chksum");
        // the app sums {"map":...}, the pack without its chksum
        String v = "{" + body.substring(body.indexOf(",\"map\":") + 1);
        char[] chksumKey = Security.getMD5_zeroFill("54S3tKw2s4T2NTxzL6hdNcaKPUZmPYUm" + key).toCharArray();
        return chksum != null && chksum.getAsLong() == Pack.createChksum(v, chksumKey)
                && q.s("pwd2_token").equals(Security.getMD5_zeroFill(device.get("token") + key));
    }

    /**
     * The media envelope (protocol 3.6): the key is Security.getMD5(media password, 7), derived as
     * the app derives it. As the app's code stands that key is "", and Security.getPass16("")
     * never returns, so an empty key is refused here rather than used.
     */
    private static String media(String name, Map<String, String> outer) {
        String key = Security.getMD5(data.password("media"), 7);
        String type = outer.getOrDefault("key_encrypt_type", Security.AES_ECB_PKCS5PADDING);
        Map<String, String> inner = null;
        if (!key.isEmpty()) {
            try {
                inner = parse(SecurityCompatApp.decrypt(unb64(outer.get("pack64")), key, type));
            } catch (Exception ignored) {
            }
        }
        if (inner == null || !key.equals(inner.get("password"))) {
            record("ws", name, outer);
            return pack(error("invalid_password"));
        }
        Object r = dispatch(MEDIA.get(name), new Req(name, inner, new ArrayList<>()));
        record("ws", name, inner);
        try {
            Map<String, Object> reply = ok();
            reply.put("key_encrypt_type", type);
            reply.put("pack64", b64(SecurityCompatApp.encrypt(pack((Map<String, Object>) r), key, type)));
            return pack(reply);
        } catch (Exception ex) {
            return pack(error("exception"));
        }
    }

    // ---- Pack helpers ----

    static Map<String, Object> ok() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("key_ok", "true");
        out.put("key_error", "");
        out.put("wb", "true");
        return out;
    }

    static Map<String, Object> error(String code) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("key_ok", "false");
        out.put("key_error", code);
        out.put("wb", "true");
        return out;
    }

    static String pack(Map<String, Object> map) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("map", map);
        return GSON.toJson(p);
    }

    /** The "map" of a Pack JSON as strings (nested values as JSON text), or null if not a Pack. */
    static Map<String, String> parse(String json) {
        try {
            JsonObject map = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("map");
            Map<String, String> r = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : map.entrySet()) {
                JsonElement v = e.getValue();
                r.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? "null" : v.toString());
            }
            return r;
        } catch (Exception ex) {
            return null;
        }
    }

    /** One value per item, joined with '\n' (the app's nl-lists); null becomes "". */
    static <T> String nl(Collection<T> items, Function<T, String> f) {
        List<String> list = new ArrayList<>();
        for (T t : items) {
            String s = f.apply(t);
            list.add(s == null ? "" : s);
        }
        return String.join("\n", list);
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** Reads the app's Base64.DEFAULT (line-wrapped) as well as plain Base64. */
    static byte[] unb64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    static byte[] zip(byte[] b) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream z = new DeflaterOutputStream(out)) {
            z.write(b);
        }
        return out.toByteArray();
    }

    static byte[] unzip(byte[] b) throws Exception {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(b))) {
            return in.readAllBytes();
        }
    }

    static byte[] serialize(Object o) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(o);
        }
        return out.toByteArray();
    }

    /** A picture of the given text on a colour, as PNG or JPEG bytes (for previews and streams). */
    static byte[] picture(String text, String color, int w, int h, String format) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(color == null ? (text.hashCode() & 0x7f7f7f) : Integer.parseInt(color, 16)));
            g.fillRect(0, 0, w, h);
            try {
                g.setColor(Color.WHITE);
                int y = 14;
                for (String line : text.split("\n")) {
                    g.drawString(line, 4, y);
                    y += 14;
                }
            } catch (Throwable noFonts) {
                // the colour alone still tells pictures apart
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String icon(String text, String color) {
        return b64(picture(text, color, 48, 48, "png"));
    }

    // ---- UDP discovery ----

    /** Listens on 3808 at listen; the discovery probe gets the serving address back as text. */
    private static void udp(InetAddress listen, InetAddress serving) throws Exception {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(listen, PORT_UDP));
        UDP.add(s);
        DatagramSocket replyFrom = UDP.get(0);
        pool.execute(() -> {
            byte[] buf = new byte[256];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("from", p.getAddress().getHostAddress() + ":" + p.getPort());
                    record("udp", text, m);
                    if (text.equals("#getServerHolyrics")) {
                        byte[] r = serving.getHostAddress().getBytes(StandardCharsets.UTF_8);
                        replyFrom.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                    }
                } catch (Exception ex) {
                    // closed, or one bad packet
                }
            }
        });
    }

    static void close(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
        }
    }

}
