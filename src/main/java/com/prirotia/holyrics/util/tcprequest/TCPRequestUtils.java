/*
 * Static helpers for the length-prefixed TCP framing used by the request classes. A frame is a
 * 4-byte big-endian length followed by the body, which may be passed through an XOR with a key.
 * Lenient getters on Gson objects return a default when a field is missing or can't be converted.
 */
package com.prirotia.holyrics.util.tcprequest;

import com.google.gson.JsonObject;
import com.prirotia.holyrics.util.ArrayUtils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class TCPRequestUtils {

    /**
     * Closes each non-null argument in order; an exception from one close is swallowed and ends
     * the loop, so the remaining items are skipped.
     */
    public static void close(Closeable... listClose) {
        if (listClose == null) {
            return;
        }
        try {
            for (Closeable close : listClose) {
                if (close != null) {
                    close.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Allocates at most 8 MiB (8 * 0x100000 = 8,388,608 bytes) and blocks until the buffer is
     * full, throwing EOFException if the stream ends first; a negative size throws
     * NegativeArraySizeException.
     */
    public static byte[] read(DataInputStream dis, int size) throws Exception {
        byte[] userData = new byte[Math.min(size, 8 * 0x100000)];
        dis.readFully(userData);
        return userData;
    }

    public static byte[] readXor(DataInputStream dis, int size, final byte[] xor) throws Exception {
        byte[] userData = read(dis, size);
        ArrayUtils.applyXor(userData, xor);
        return userData;
    }

    public static void write(final DataOutputStream dos, final String value) throws Exception {
        write(dos, value.getBytes("UTF-8"));
    }

    /**
     * Writes the length prefix and the body, then flushes so the frame is sent at once rather than
     * left in a buffer.
     */
    public static void write(final DataOutputStream dos, final byte[] value) throws Exception {
        dos.writeInt(value.length);
        dos.write(value, 0, value.length);
        dos.flush();
    }

    public static void writeXor(final DataOutputStream dos, final String value, final byte[] xor) throws Exception {
        writeXor(dos, value.getBytes("UTF-8"), xor);
    }

    public static void writeXor(final DataOutputStream dos, final byte[] value, final byte[] xor) throws Exception {
        // The length prefix is the plain byte count; only the body goes through the XOR step.
        dos.writeInt(value.length);
        ArrayUtils.applyXor(value, xor);
        dos.write(value, 0, value.length);
        dos.flush();
    }

    /**
     * Any exception yields def, for example an absent field (null from get) or a value that can't
     * be read as a string; the getters below follow the same pattern.
     */
    public static String getString(final JsonObject pack, final String field, String def) {
        try {
            return pack.get(field).getAsString();
        } catch (Exception e) {
            return def;
        }
    }

    public static int getInt(final JsonObject pack, final String field, int def) {
        try {
            return pack.get(field).getAsInt();
        } catch (Exception e) {
            return def;
        }
    }

    public static long getLong(final JsonObject pack, final String field, long def) {
        try {
            return pack.get(field).getAsLong();
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean getBoolean(final JsonObject pack, final String field, boolean def) {
        try {
            return pack.get(field).getAsBoolean();
        } catch (Exception e) {
            return def;
        }
    }

}
