package com.prirotia.holyrics.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.UUID;

/**
 * Each constant names a kind of temporary file; its prefix and suffix come from its name, and
 * checkAndDelete recognises this class's files by that pair.
 */
public enum TempFile {

    DIR,
    JPG,
    PNG,
    GIF,
    MP4,
    TXT,
    TMP;
    public static final String KEY = "HolyricsApp";
    public static final TempFile[] VALUES = values();
    /**
     * For JPG the prefix is "HolyricsApp-temp-jpg" and the suffix ".jpg", so File.createTempFile
     * yields names like "HolyricsApp-temp-jpg123456.jpg".
     */
    public final String prefix = KEY + "-temp-" + name().toLowerCase();
    public final String suffix = "." + name().toLowerCase();

    /**
     * Retorna um File temporario
     *
     * @return File
     */
    public File get() {
        File f;
        try {
            f = File.createTempFile(prefix, suffix).getAbsoluteFile();
        } catch (Exception ex) {

            // If the temp file cannot be created, the name is resolved against the working
            // directory and starts with KEY + "-7777777", the marker checkAndDelete looks for.
            f = new File(KEY + "-" + 7777777 + UUID.randomUUID() + suffix).getAbsoluteFile();
        }
        f.deleteOnExit();
        // For DIR the file just created is replaced by a directory at the same path, so the
        // returned path is unique and is a directory.
        if (this == DIR) {
            f.delete();
            f.mkdirs();
        }
        return f;

    }

    /**
     * Verifica e apaga se for um arquivo criado por esta classe e tiver mais de
     * 1 Hora
     *
     * @param f File
     * @param ignoreTime boolean
     */
    public static void checkAndDelete(File f, boolean ignoreTime) {
        // Anything modified within the last hour is kept unless ignoreTime is set; Math.abs also
        // treats timestamps in the future as recent.
        if (!ignoreTime && Math.abs(System.currentTimeMillis() - f.lastModified()) < 60 * 60 * 1000) {
            return;
        }

        String name = f.getName();
        // Fallback names are matched by the marker alone, whatever their suffix; delete() removes
        // a plain file, and deleteDir removes a directory with its contents.
        if (name.startsWith(KEY + "-" + 7777777)) {
            f.delete();
            deleteDir(f);
            return;
        }

        for (TempFile v : VALUES) {
            if (name.startsWith(v.prefix) && name.endsWith(v.suffix)) {
                deleteDir(f);
                return;
            }
        }
    }

    /**
     * Verifica e apaga se for um arquivo criado por esta classe e tiver mais de
     * 1 Hora
     *
     * @param context Context
     * @param uri Uri
     * @param ignoreTime boolean
     */
    public static void checkAndDelete(Context context, Uri uri, boolean ignoreTime) {
        try {
            String path = FileUtils.toFilePath(context, uri);
            if (path == null || path.trim().isEmpty()) {
                return;
            }

            File f = new File(path).getAbsoluteFile();

            checkAndDelete(f, ignoreTime);
            // The parent is checked as well, so a DIR folder that matches the naming rules is
            // removed along with the file it holds.
            checkAndDelete(f.getParentFile(), ignoreTime);
        } catch (Exception ex) {

        }
    }

    /**
     * Verifica e apaga se for um arquivo criado por esta classe e tiver mais de
     * 1 Hora
     *
     * @param f File
     */
    public static void checkAndDelete(File f) {
        checkAndDelete(f, false);
    }

    /**
     * Tenta apagar todos os arquivos criados por esta classe que existem na
     * pasta temporaria
     */
    public static void deleteAll() {
        try {
            // This file exists only to locate the temporary directory, and it is deleted at the
            // end. Any failure, including an unlistable directory, ends the sweep without an
            // error.
            File temp = File.createTempFile("prefix", ".lg");
            temp.deleteOnExit();
            for (File f : temp.getParentFile().listFiles()) {
                checkAndDelete(f);
            }
            temp.delete();
        } catch (Exception ex) {

        }
    }

    /**
     * Apaga o arquivo ou a pasta com todo o seu conteudo
     *
     * @param dir File
     * @return boolean
     */
    public static boolean deleteDir(File dir) {
        // Recursive and depth-first; it returns false at the first entry that cannot be deleted
        // and leaves the remaining entries in place.
        if (dir.isDirectory()) {
            for (String children : dir.list()) {
                boolean success = deleteDir(new File(dir, children).getAbsoluteFile());
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
