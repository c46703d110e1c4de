/*
 * Stores byte blobs in a "file-cache" folder under the app's external cache directory, one file
 * per id, named by the MD5 of the id plus ".tmp". On write, each byte is XORed with the bytes of
 * that MD5 string, and the same pass on read restores the content. Readers may pass an age limit
 * in milliseconds; entries whose last-modified time is older than that are deleted when get or
 * contains finds them.
 */
package com.prirotia.holyrics.util;

import android.content.Context;

import com.prirotia.holyrics.util.function.Supplier;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

public class FileCache {

    /**
     * Resolved lazily once under the class lock and reused afterwards, so the cache directory
     * comes from the first context passed in.
     */
    private static File FILE_PATH_CACHE;

    private static File getFile(Context context, String name) {
        synchronized (FileCache.class) {
            if (FILE_PATH_CACHE == null) {
                FILE_PATH_CACHE = new File(context.getExternalCacheDir() + File.separator + "file-cache").getAbsoluteFile();
                FILE_PATH_CACHE.mkdirs();
            }
        }
        return new File(FILE_PATH_CACHE, name + ".tmp");
    }

    /**
     * Null or empty data is ignored and every failure is swallowed. The caller's array is XORed in
     * place, so its contents are changed after this returns.
     */
    public static void add(Context context, String id, byte[] data) {
        try {
            if (data == null || data.length == 0) {
                return;
            }
            String md5 = Security.getMD5(id);
            File file = getFile(context, md5);
            byte[] md = md5.getBytes("UTF-8");
            int mi = 0;
            int ml = md.length;
            // The key index wraps, so byte i is combined with md[i % ml].
            for (int i = 0, length = data.length; i < length; i++) {
                data[i] = (byte) (data[i] ^ md[mi++]);
                if (mi >= ml) {
                    mi = 0;
                }
            }
            FileUtils.saveBytes(data, file);
        } catch (Exception e) {
        }
    }

    /**
     * The supplier runs only when no file exists for the id; the existence check uses no age
     * limit.
     */
    public static void add(Context context, String id, Supplier<byte[]> data) {
        if (contains(context, id)) {
            return;
        }
        add(context, id, data.get());
    }

    /**
     * A null id or the literal "error" counts as missing. An absent or expired entry throws
     * FileNotFoundException, and an expired file is deleted first.
     */
    public static byte[] get(Context context, String id, long ms) throws Exception {
        if (id == null || id.equals("error")) {
            throw new FileNotFoundException();
        }
        String md5 = Security.getMD5(id);
        File file = getFile(context, md5);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        if (isExpired(file, ms)) {
            file.delete();
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        byte[] data = FileUtils.getBytes(file);
        byte[] md = md5.getBytes(StandardCharsets.UTF_8);
        int mi = 0;
        int ml = md.length;
        // Applying the same XOR with the same key undoes the one done in add.
        for (int i = 0, length = data.length; i < length; i++) {
            data[i] = (byte) (data[i] ^ md[mi++]);
            if (mi >= ml) {
                mi = 0;
            }
        }
        return data;
    }

    public static String getStr(Context context, String id, long ms) throws Exception {
        return new String(get(context, id, ms), StandardCharsets.UTF_8);
    }

    /**
     * Zero or negative ms never expires. With ms = 60000, a file modified 90 seconds ago is
     * expired; the absolute value means a last-modified time in the future is also judged by its
     * distance from now.
     */
    private static boolean isExpired(File file, long ms) {
        return ms > 0 && Math.abs(System.currentTimeMillis() - file.lastModified()) > ms;
    }

    public static byte[] get(Context context, String id) throws Exception {
        return get(context, id, 0);
    }

    /**
     * Unlike get, this does not special-case a null or "error" id. With ms <= 0 only existence
     * matters.
     */
    public static boolean contains(Context context, String id, long ms) {
        File file = getFile(context, Security.getMD5(id));
        if (!file.exists()) {
            return false;
        }
        if (ms <= 0) {
            return true;
        }
        if (isExpired(file, ms)) {
            file.delete();
            return false;
        }
        return true;
    }

    public static boolean contains(Context context, String id) {
        return contains(context, id, 0);
    }

}
