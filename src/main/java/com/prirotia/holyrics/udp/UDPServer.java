/*
 * Answers stream pings from UDPClient.searchStream on UDP port 7770 with the text in sendStream.
 * It runs on a background thread until close clears the open flag.
 */
package com.prirotia.holyrics.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPServer {

    public static String sendStream;
    private static volatile boolean open;
    private static final int PORT_STREAM = 7770;
    private static final String PING_STREAM = "#getStream";

    public static void open() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                open = true;
                while (open) {
                    // Each pass binds a fresh socket and waits up to 10 s for one packet, so close
                    // takes effect within about 10 s. Bind, timeout and send errors are swallowed
                    // and the loop retries; a null sendStream makes the reply throw, so no reply
                    // is sent.
                    try (DatagramSocket socket = new DatagramSocket(PORT_STREAM)) {
                        socket.setSoTimeout(10 * 1000);
                        DatagramPacket packet = new DatagramPacket(new byte[16 * 1024], 16 * 1024);
                        socket.receive(packet);
                        String res = new String(packet.getData(), 0, packet.getLength());
                        if (res.equals(PING_STREAM)) {
                            byte[] data = sendStream.getBytes();
                            DatagramPacket packetSend = new DatagramPacket(data, 0, data.length, packet.getAddress(), packet.getPort());
                            socket.send(packetSend);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }).start();
    }

    public static void close() {
        sendStream = "";
        open = false;
    }

}
