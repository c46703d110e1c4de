/*
 * Reads and writes whole files by name in the app's private files directory. The Uri overload
 * opens a content-resolver stream and hands it to the stream overload. The byte-array and stream
 * overloads create the file and replace its contents. read loads an entire file into memory.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RW {

    public static File write(Context context, String file, byte[] buf) throws Exception {
        File ret = null;
        File path = context.getFilesDir();
        // The name is resolved under getFilesDir; a name with subfolders needs those folders to
        // exist already, or createNewFile throws.
        ret = new File(path, file);
        // createNewFile is a no-op when the file exists; opening with append false then truncates
        // it, so old contents are replaced.
        ret.createNewFile();
        try (FileOutputStream fos = new FileOutputStream(ret, false)) {
            fos.write(buf);
        }
        return ret;
    }

    public static File write(Context context, String file, InputStream is) throws Exception {
        File ret = null;
        File path = context.getFilesDir();
        ret = new File(path, file);
        ret.createNewFile();
        try (FileOutputStream fos = new FileOutputStream(ret, false)) {
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KiB chunks until read returns -1; the caller's stream is not closed
            // here.
            while ((len = is.read(buffer)) >= 0) {
                fos.write(buffer, 0, len);
            }
        }
        return ret;
    }

    public static File write(Context context, String file, Uri uri) throws Exception {
        File ret;
        // The Uri overload closes the stream it opened, after the stream overload has drained it.
        try (InputStream is = context.getContentResolver().openInputStream(uri);) {
            ret = write(context, file, is);
        }
        return ret;
    }

    public static byte[] read(Context context, String file) throws Exception {
        byte[] ret;
        File path = context.getFilesDir();
        File f = new File(path, file);
        // A missing file throws FileNotFoundException; otherwise the whole file is gathered in
        // memory before it is returned.
        try (FileInputStream fis = new FileInputStream(f); ByteArrayOutputStream buffer = new ByteArrayOutputStream();) {
            byte[] data = new byte[8192];
            int nRead;
            while ((nRead = fis.read(data, 0, data.length)) >= 0) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            ret = buffer.toByteArray();
        }
        return ret;
    }
}
