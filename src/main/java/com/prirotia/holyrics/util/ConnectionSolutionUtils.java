package com.prirotia.holyrics.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.prirotia.holyrics.model.pojo.IP;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Classe com funcionalidades úteis para resolução de problemas de conexão
 */
public class ConnectionSolutionUtils {

    /**
     * Returns null on any failure, such as a missing Wi-Fi service.
     */
    public static IP getWifiIP(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            return new IP(ip, getMask(ip));
        } catch (Exception e) {
            return null;
        }
    }

    public static int getMask(String ipAddr) {
        try {
            InetAddress inetAddr = InetAddress.getByName(ipAddr);
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddr);
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                // Compares raw bytes to select the entry of this exact address among the
                // interface's IPv4 and IPv6 addresses.
                if (Arrays.equals(interfaceAddress.getAddress().getAddress(), inetAddr.getAddress())) {
                    return interfaceAddress.getNetworkPrefixLength();
                }
            }
        } catch (Exception e) {
            // Empty
        }
        return 0;
    }
    
    /**
     * Verifica se ip possui o webservice do Holyrics em funcionamento
     *
     * @param ip Ip verificado (exemplo: 192.168.0.1)
     * @return true se ip possui o webservice do Holyrics em funcionamento
     */
    public static boolean checkWSDL(String ip) {
        try {
            // Fetches the WSDL from port 888 with 1000 ms connect and read timeouts. An
            // unreachable host answers false within about two seconds.
            byte[] bytes = Download.download(new Download.IDownload() {
                @Override
                public String getURL() {
                    return "http://" + ip + ":888/holyricsWS?wsdl";
                }

                @Override
                public int getTimeoutConnection() {
                    return 1000;
                }

                @Override
                public int getTimeoutRead() {
                    return 1000;
                }

                @Override
                public boolean newThread() {
                    return false;
                }
            }).getBytes();
            // Finding the webservice namespace in the response identifies the service. Any other
            // content or error gives false.
            return (new String(bytes, Charset.forName("Windows-1252"))
                    .contains("http://webservice.holyrics.prirotia.com/"));
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Verifica se o ip em questão responde ao comando ping
     *
     * @param ip ip verificado (exemplo: 192.168.0.1)
     * @return true se o ip em questão responde ao comando ping
     */
    public static boolean ping(IP ip) {
        boolean result = false;
        try {
            // argumentos separados para que o ip não seja interpretado como outras opções do comando
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", "-w", "1", ip.ip});
            // Blocks until ping exits. Exit code 0 means a reply arrived.
            result = process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
        return result;
    }
    
}
