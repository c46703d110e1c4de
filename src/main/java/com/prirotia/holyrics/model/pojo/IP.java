package com.prirotia.holyrics.model.pojo;

/**
 * An IPv4 address with its network prefix length (0 when unknown).
 */
public class IP {

    public final String ip;
    public final int mask;

    public IP(String ip, int mask) {
        this.ip = ip;
        this.mask = mask;
    }

    /**
     * Parses "a.b.c.d/nn". Without "/nn", or with a prefix that is not a number, the mask is 0.
     */
    public static IP parseIPAndMask(String value) {
        String[] split = value.trim().split("/");
        int mask = 0;
        if (split.length > 1) {
            try {
                mask = Integer.parseInt(split[1].trim());
            } catch (Exception e) {
            }
        }
        return new IP(split[0].trim(), mask);
    }

    /**
     * Android's default Wi-Fi hotspot network is 192.168.43.x.
     */
    public boolean isAndroidHotspot() {
        return ip.startsWith("192.168.43.");
    }

    /**
     * Android's default USB tethering network is 192.168.42.x.
     */
    public boolean isAndroidTetheringUSB() {
        return ip.startsWith("192.168.42.");
    }

    /**
     * Compares both addresses under this address's prefix, else the other's; with neither known,
     * a /24 network is assumed. An address that cannot be parsed gives false.
     */
    public boolean isSameNetwork(IP other) {
        int prefix = mask > 0 ? mask : (other.mask > 0 ? other.mask : 24);
        long netmask = (0xFFFFFFFFL << (32 - Math.min(prefix, 32))) & 0xFFFFFFFFL;
        long a = toLong(ip);
        long b = toLong(other.ip);
        return a >= 0 && b >= 0 && (a & netmask) == (b & netmask);
    }

    private static long toLong(String ip) {
        try {
            String[] parts = ip.split("\\.");
            if (parts.length != 4) {
                return -1;
            }
            long value = 0;
            for (String p : parts) {
                int n = Integer.parseInt(p);
                if (n < 0 || n > 255) {
                    return -1;
                }
                value = (value << 8) | n;
            }
            return value;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Equal by address only, so the same address with or without a prefix matches.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof IP && ip.equals(((IP) obj).ip);
    }

    @Override
    public int hashCode() {
        return ip.hashCode();
    }
}
