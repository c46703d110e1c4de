// Stand-in for the PC presentation program (a host that can't be had here): the raw TCP requests
// on port 35469 (protocol.md 6.1, the app's util/tcprequest/*).
package com.prirotia.host.pc;

import com.prirotia.holyrics.util.ChecksumUtils;
import com.prirotia.host.pc.PcData.ChatFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class PcTcp {

    private static final List<String> INSECURE = Arrays.asList("exe", "bat", "cmd", "com", "js", "jar", "msi", "vbs", "ps1", "reg", "scr", "lnk");

    static void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "pc-tcp");
                t.setDaemon(true);
                t.start();
            } catch (Exception ex) {
                // closed
            }
        }
    }

    /** One request per connection: params, challenge and checksums, then the exchange of its type. */
    private static void serve(Socket socket) {
        Map<String, String> params = new java.util.LinkedHashMap<>();
        try (Socket s = socket) {
            s.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            params.putAll(PcStandIn.parse(new String(read(in, in.readInt()), StandardCharsets.UTF_8)));
            String type = params.getOrDefault("request_type", "");
            PcData d = PcStandIn.data();
            byte[] key = new byte[16];
            if (!type.equals("get_stream")) {
                synchronized (d) {
                    byte[] known = d.registered.get(params.getOrDefault("type", "chat"));
                    if (known != null) {
                        key = known;
                    } else if (d.registrationRequired) {
                        // a key the phone can't have: its answer fails and it is asked to register
                        new SecureRandom().nextBytes(key);
                    }
                }
            }
            byte[] challenge = new byte[16];
            new SecureRandom().nextBytes(challenge);
            out.write(challenge);
            out.flush();
            for (int i = 0; i < 16; i++) {
                challenge[i] ^= key[i];
            }
            long[] sums = ChecksumUtils.get3(challenge);
            boolean ok = true;
            for (long sum : sums) {
                ok &= in.readLong() == sum;
            }
            out.writeLong(ok ? 77777773333333L : 0);
            out.writeLong(ok ? 333777L : 0);
            out.flush();
            if (!ok) {
                return;
            }
            switch (type) {
                case "get_stream":
                    stream(d, params, out);
                    break;
                case "chat_file_server":
                    if (params.getOrDefault("action", "").equals("get")) {
                        getFile(d, params.getOrDefault("id_file", ""), out);
                    } else {
                        sendFile(d, params, in, out);
                    }
                    break;
                default:
                    // register_bytes_test_connection: the accepted checksum was the answer
            }
        } catch (Exception ex) {
            System.out.println("[pc] tcp: " + ex);
        } finally {
            PcStandIn.record("tcp", params.getOrDefault("request_type", ""), params);
        }
    }

    private static void stream(PcData d, Map<String, String> params, DataOutputStream out) throws Exception {
        Map<String, Object> pack = PcStandIn.ok();
        byte[] img;
        synchronized (d) {
            boolean same = String.valueOf(d.screenVersion).equals(params.get("update"));
            img = same || d.streamDisabled ? new byte[0] : PcRequests.screenPicture(d);
            pack.put("attention", false);
            pack.put("image", d.streamDisabled ? "disabled" : same ? "same" : "new");
            pack.put("update", String.valueOf(d.screenVersion));
        }
        write(out, PcStandIn.pack(pack).getBytes(StandardCharsets.UTF_8));
        write(out, img);
    }

    private static void getFile(PcData d, String id, DataOutputStream out) throws Exception {
        ChatFile f;
        synchronized (d) {
            f = d.chatFiles.get(id);
        }
        if (f == null) {
            Map<String, Object> err = PcStandIn.error("file_not_found");
            err.put("error_msg", "");
            write(out, PcStandIn.pack(err).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> pack = PcStandIn.ok();
        pack.put("file_size", String.valueOf(f.bytes.length));
        pack.put("file_name", f.name);
        write(out, PcStandIn.pack(pack).getBytes(StandardCharsets.UTF_8));
        out.write(f.bytes);
        out.flush();
    }

    /** The app sends a file to the chat: it is kept and posted as a message with extra file=id. */
    private static void sendFile(PcData d, Map<String, String> params, DataInputStream in, DataOutputStream out) throws Exception {
        String name = params.getOrDefault("file_name", "file");
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (INSECURE.contains(ext)) {
            write(out, PcStandIn.pack(PcStandIn.error("insecure_extensions")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        write(out, PcStandIn.pack(PcStandIn.ok()).getBytes(StandardCharsets.UTF_8));
        ChatFile f = new ChatFile();
        f.name = name;
        f.bytes = read(in, Integer.parseInt(params.getOrDefault("file_size", "0")));
        synchronized (d) {
            String id = String.valueOf(++d.nextId);
            d.chatFiles.put(id, f);
            PcRequests.addChat(d, params.getOrDefault("id", ""), params.getOrDefault("name", ""), name, "file=" + id);
        }
        write(out, PcStandIn.pack(PcStandIn.ok()).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read(DataInputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static void write(DataOutputStream out, byte[] b) throws Exception {
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }
}
