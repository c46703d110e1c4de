/*
 * Finds servers and a stream endpoint on the local network by broadcasting short UDP text pings
 * and reading each reply as text, and stores the chosen server in app settings. searchServers
 * collects every private-address reply over three broadcast rounds. searchServer returns the first
 * valid reply, or the stored IP when one was set by hand. getBroadcastAddress picks the
 * destination: a fixed address, the limited broadcast, or the Wi-Fi subnet broadcast derived from
 * the interface prefix. A reply on port 808 marks a Windows server, and searchServer saves that
 * flag so its next search tries that port first.
 */
package com.prirotia.holyrics.udp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.WebServiceIpPort;
import com.prirotia.holyrics.util.Utils;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UDPClient {

    /**
     * Sentinel stored as the server IP to mean "search by broadcast"; setServerIP stores it as an
     * empty web service IP.
     */
    public final static String AUTOMATIC = "automatic";
    private static final int PORT_STREAM = 7770;
    private static final String PING_SERVER = "#getServerHolyrics";
    private static final String PING_STREAM = "#getStream";
    /**
     * Index 0 is the port isWinPort treats as Windows; index 1 counts as the other platform.
     */
    private static final int[] PORTS_SERVER = {808, 3808};

    /**
     * Returns the distinct private-address servers that answered, possibly an empty list; I/O
     * errors are swallowed, so a failed round ends only that round.
     */
    public static List<WebServiceIpPort> searchServers(Context context) {
        List<WebServiceIpPort> servers = new ArrayList<>();
        // The socket starts unbound; the first send binds it to an ephemeral port, and replies
        // come back there.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setSoTimeout(1000);
            byte[] data = PING_SERVER.getBytes();
            // Three rounds: 808 and then 3808 to the general broadcast address, then 3808 again to
            // the Wi-Fi subnet broadcast.
            int[] ports = {PORTS_SERVER[0], PORTS_SERVER[1], PORTS_SERVER[1]};
            for (int i = 0, length = ports.length; i < length; i++) {
                int port = ports[i];
                // the last attempt broadcasts to the Wi-Fi subnet address
                boolean isWifi = (i == (length - 1));
                try {
                    InetAddress broadcast = getBroadcastAddress(context, isWifi);
                    DatagramPacket packet = new DatagramPacket(data, 0, data.length, broadcast, port);
                    socket.send(packet);
                    long init = System.currentTimeMillis();
                    // Reads replies until 2000 ms have passed since the send. Each receive waits
                    // at most 1000 ms and throws on timeout, so a round ends at the first silent
                    // second or after about 2 s.
                    do {
                        packet = new DatagramPacket(new byte[256], 256);
                        socket.receive(packet);
                        String ip = new String(packet.getData(), 0, packet.getLength());
                        // The payload is the server's IP as text; only site-local addresses (10/8,
                        // 172.16/12, 192.168/16) are kept.
                        if (validateIP(ip)) {
                            WebServiceIpPort webServiceIpPort = new WebServiceIpPort(ip, isWinPort(port));
                            // Duplicates, as judged by WebServiceIpPort.equals, are skipped when
                            // the same server answers in several rounds.
                            if (!servers.contains(webServiceIpPort)) {
                                servers.add(webServiceIpPort);
                            }

                        }
                    } while ((System.currentTimeMillis() - init) <= 2000);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        return servers;
    }

    /**
     * True only when the text resolves to a site-local address; any lookup failure gives false.
     */
    private static boolean validateIP(String ip) {
        try {
            return InetAddress.getByName(ip).isSiteLocalAddress();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only 808 counts as Windows; 3808 and every other port give false.
     */
    public static boolean isWinPort(int port) {
        return (port == PORTS_SERVER[0]);
    }

    /**
     * When a manual IP is stored, it is returned without any network traffic; otherwise the result
     * is the first valid reply, or null.
     */
    public static String searchServer(Context context, int timeout) {
        try {
            if (!isServerIPAutomatic(context)) {
                return getServerIP(context);
            }
            // The timeout is split across the two ports with a 500 ms floor: 3000 gives 1500 ms
            // per port, and 600 gives 500.
            timeout = Math.max(timeout / 2, 500);
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            try (DatagramSocket socket = new DatagramSocket(null)) {
                socket.setSoTimeout(timeout);
                byte[] data = PING_SERVER.getBytes();
                InetAddress broadcast = getBroadcastAddress(context, false);
                boolean isWinServer = isWinServer(context);
                for (int i = 0, length = PORTS_SERVER.length; i < length; i++) {
                    // The remembered Windows flag sets the order: true tries 808 then 3808, false
                    // tries 3808 then 808.
                    int index = (isWinServer ? i : (length - i - 1));
                    int port = PORTS_SERVER[index];
                    try {
                        packet = new DatagramPacket(data, 0, data.length, broadcast, port);
                        socket.send(packet);
                        packet = new DatagramPacket(new byte[256], 256);
                        // Only one receive per port, so a timeout or an invalid reply moves on to
                        // the next port.
                        socket.receive(packet);
                        String ip = new String(packet.getData(), 0, packet.getLength());
                        if (validateIP(ip)) {
                            // Saving the platform of the port that answered makes the next search
                            // start with that port.
                            setWinServer(context, isWinPort(port));
                            return ip;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public static String searchServer(Context context) {
        return searchServer(context, 3000);
    }

    /**
     * Sends one stream ping to port 7770 and returns the first reply's text as is, up to 16 KiB,
     * or null on timeout or any error; UDPServer answers this ping.
     */
    public static String searchStream(Context context, int timeout) {
        try {
            DatagramPacket packet = new DatagramPacket(new byte[16 * 1024], 16 * 1024);
            try (DatagramSocket socket = new DatagramSocket(null)) {
                byte[] data = PING_STREAM.getBytes();
                packet = new DatagramPacket(data, 0, data.length, getBroadcastAddress(context, false), PORT_STREAM);
                socket.setSoTimeout(timeout);
                socket.send(packet);
                packet = new DatagramPacket(new byte[16 * 1024], 16 * 1024);
                socket.receive(packet);

                return new String(packet.getData(), 0, packet.getLength());
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public static String searchStream(Context context) {
        return searchStream(context, 4000);
    }

    public static InetAddress getBroadcastAddress(Context context, boolean preferWifi) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!wifiInfo.isConnected()) {
            return InetAddress.getByName("192.168.43.255");
        }
        if (preferWifi) {
            try {
                InetAddress wiFiIp = getWiFiIp(context);
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(wiFiIp);
                List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
                // The prefix length comes from the interface address matching the Wi-Fi IP; if
                // none matches, from the second when there are several, else from the only one.
                InterfaceAddress wifi = addresses.get(addresses.size() == 1 ? 0 : 1);
                for (InterfaceAddress address : addresses) {
                    if (wiFiIp.equals(address.getAddress())) {
                        wifi = address;
                        break;
                    }
                }
                short mask = wifi.getNetworkPrefixLength();
                byte[] ip = wiFiIp.getAddress();
                StringBuilder sb = new StringBuilder(32);
                // Each octet becomes eight binary digits, masked to unsigned and left-padded with
                // zeros: 5 becomes 00000101, so an IPv4 address yields 32 characters.
                for (byte b : ip) {
                    String binaryString = Integer.toBinaryString(b & 0xff);
                    sb.append(String.format("%8s", binaryString).replace(' ', '0'));
                }
                // set all host bits to 1 to get the subnet broadcast address
                for (int i = mask; i < 32; i++) {
                    sb.setCharAt(i, '1');
                }
                ip[0] = (byte) Integer.parseInt(sb.substring(0, 8), 2);
                ip[1] = (byte) Integer.parseInt(sb.substring(8, 16), 2);
                ip[2] = (byte) Integer.parseInt(sb.substring(16, 24), 2);
                ip[3] = (byte) Integer.parseInt(sb.substring(24), 2);
                return InetAddress.getByAddress(ip);
            } catch (Exception e) {
            }
        }
        // Any failure while computing the subnet address falls back to the limited broadcast.
        return InetAddress.getByName("255.255.255.255");
    }

    /**
     * Turns WifiManager's int IP into an address. On little-endian devices the bytes are reversed
     * so the first octet is most significant, and BigInteger.toByteArray then gives its big-endian
     * bytes.
     */
    private static InetAddress getWiFiIp(Context context) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        int ipAddress = connectionInfo.getIpAddress();
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
        return InetAddress.getByAddress(ipByteArray);
    }

    /**
     * Defaults to AUTOMATIC when nothing is stored.
     */
    public static String getServerIP(Context context) {
        return Utils.EnumKeyList.SERVER_IP.getKey(context, AUTOMATIC);
    }

    /**
     * The web service IP is written before the server IP, and AUTOMATIC is stored there as an
     * empty string.
     */
    public static void setServerIP(Context context, String ip) {
        Utils.EnumKeyList.WEBSERVICE_IP.setKey(context, (Objects.equals(ip, AUTOMATIC) ? "" : ip));
        Utils.EnumKeyList.SERVER_IP.setKey(context, ip);
    }

    public static boolean isServerIPAutomatic(Context context) {
        return Objects.equals(getServerIP(context), AUTOMATIC);
    }

    /**
     * A manual IP is shown with the remembered platform after a run of spaces; automatic mode
     * shows the localized label.
     */
    public static String getServerIPToDisplay(Context context) {
        String ip = getServerIP(context);
        if (Objects.equals(ip, AUTOMATIC)) {
            return context.getString(R.string.word_automatic);
        } else {
            return ip + (isWinServer(context) ? "     (Windows)" : "     (Mac/Linux)");
        }
    }

    public static boolean isWinServer(Context context) {
        // Defaults to Windows until a search or setWinServer records otherwise.
        return Utils.EnumKeyList.WEBSERVICE_WIN_SERVER.getBooleanKey(context, true);
    }

    public static void setWinServer(Context context, boolean isWinServer) {
        Utils.EnumKeyList.WEBSERVICE_WIN_SERVER.setBooleanKey(context, isWinServer);
    }

}
