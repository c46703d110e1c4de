/*
 * Compresses and decompresses byte arrays in memory, either as a zlib stream (Deflater) or in GZIP
 * format. Data must be unpacked with the method that matches its packing.
 */
package com.prirotia.holyrics.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class ZipUtils {

    public static byte[] zipBytes(byte[] bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the DeflaterOutputStream finishes the stream and writes its trailer into out.
        // toByteArray therefore runs only after the try block.
        try (OutputStream z = new DeflaterOutputStream(out)) {
            z.write(bytes);
        }
        return out.toByteArray();
    }

    public static byte[] unzipBytes(byte[] bytes) throws Exception {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An 8192-byte chunk is read per call into out, which grows as needed.
            byte[] buffer = new byte[8192];
            int len;
            // The loop ends on a read of 0 or -1; the inflater stream is closed afterwards.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    public static byte[] zipBytesGZIP(byte[] bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Same as zipBytes, but adds the GZIP header and trailer, which are written on close.
        try (OutputStream z = new GZIPOutputStream(out)) {
            z.write(bytes);
        }
        return out.toByteArray();
    }

    public static byte[] unzipBytesGZIP(byte[] bytes) throws Exception {
        try (ByteArrayInputStream bin = new ByteArrayInputStream(bytes); GZIPInputStream gzipper = new GZIPInputStream(bin)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8196];
            int len;
            // Unlike unzipBytes, a read of 0 does not stop this loop; only -1 at the end of the
            // stream does.
            while ((len = gzipper.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }
}
