/*
 * Supplies inline images for chat HTML through Html.ImageGetter, where each image source string is
 * the id of a file held on the server. The first lookup of an id returns a white placeholder and
 * starts a TCP download. When the file arrives, a PNG thumbnail is generated on the lazy handler
 * and written as "<id>.png" in the temp directory. Later lookups decode that file through a byte
 * cache. A shared instance comes from get, which also sizes thumbnails from the screen, and
 * getLastUpdate exposes when the last thumbnail attempt finished.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.text.Html;

import com.prirotia.holyrics.util.CacheBytesBig;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.TempFile;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.geom.Dimension;
import com.prirotia.holyrics.util.tcprequest.TCPRequestGetChatFile;
import com.prirotia.holyrics.util.tcprequest.TCPRequestGetChatFileModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

public class ImageGetterChat implements Html.ImageGetter {

    private static ImageGetterChat INSTANCE;
    /**
     * Thumbnail edge in pixels; it stays 96 until get sizes it from the screen on the first call.
     */
    private static int SIDE = 96;
    private static long LAST_UPDATE = 0;
    /**
     * Ids whose download was started; entries are never removed, so getDrawable requests each id
     * at most once, while retries inside download continue on their own.
     */
    private final HashSet<String> hashsetDownload = new HashSet<>(16);
    private final File fileThumbDir = TempFile.DIR.get();

    private final Context context;

    public ImageGetterChat(Context context) {
        this.context = context;
    }

    public synchronized static ImageGetterChat get(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ImageGetterChat(context);
            final Dimension screenSize = UtilsUI.getScreenSize(context);
            // 40% of the shorter screen side, e.g. a 1080x1920 screen gives 432; only the first
            // call sets it, since later calls return the existing instance.
            SIDE = (int) (Math.min(screenSize.width, screenSize.height) * 0.4);
        }
        return INSTANCE;
    }

    @Override
    public Drawable getDrawable(final String id) {
        // A null file means the id resolves outside the thumbnail directory; it gets a placeholder
        // and no download.
        final File fileThumb = createFileThumb(id);
        if (fileThumb == null) {
            return new ColorDrawable(Color.WHITE);
        }
        if (!fileThumb.exists()) {
            if (!hashsetDownload.contains(id)) {
                hashsetDownload.add(id);
                download(id);
            }
            // Placeholder until the thumbnail file exists; the caller has to ask again to get the
            // image.
            return new ColorDrawable(Color.WHITE);
        }
        try {
            String path = fileThumb.getAbsolutePath();
            // Raw bytes are cached by absolute path, so repeat renders skip the disk read.
            byte[] bytes = CacheBytesBig.get(path);
            if (bytes == null) {
                bytes = FileUtils.getBytes(fileThumb);
                CacheBytesBig.put(path, bytes);
            }
            final Drawable drawable = Img.decode(context, bytes);
            // Wrapped in a LevelListDrawable whose bounds are set to the decoded image's intrinsic
            // size, which decides the space the image takes in the text.
            final LevelListDrawable d = new LevelListDrawable();
            d.addLevel(0, 0, drawable);
            d.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return d;
        } catch (Exception ex) {
            return new ColorDrawable(Color.WHITE);
        }
    }

    /**
     * Fetches the chat file in the background without a dialog; errors and invalid-password
     * replies retry every 2000 ms with no limit.
     */
    private void download(final String id) {
        TCPRequestGetChatFile.getWithoutDialog(new TCPRequestGetChatFileModel() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public String getID() {
                return id;
            }

            @Override
            public void onSuccess(final File out) {
                MyThread.HANDLER_LAZY.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Square SIDE x SIDE thumbnail; a null result is written as an empty
                            // file, so the file still exists afterwards.
                            byte[] data = Img.generateThumbnailPNG(context, Uri.fromFile(out), SIDE, SIDE);
                            if (data == null) {
                                data = new byte[0];
                            }
                            // Resolved again here rather than captured, so the same directory
                            // check applies before writing.
                            final File file = createFileThumb(id);
                            if (file != null) {
                                try ( FileOutputStream fos = new FileOutputStream(file);) {
                                    fos.write(data);
                                }
                            }
                        } catch (Exception ignore) {
                        } finally {
                            // Stamped in finally, so it moves on success and on failure alike.
                            LAST_UPDATE = System.currentTimeMillis();
                        }
                    }
                });
            }

            @Override
            public void onError() {
                repeat();
            }

            @Override
            public void onInvalidPassword() {
                repeat();
            }

            private void repeat() {
                MyThread.HANDLER_LAZY.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImageGetterChat.this.download(id);
                    }
                }, 2000L);
            }
        });
    }

    /**
     * Builds "<id>.png" in the thumbnail directory and returns it only if its canonical path stays
     * inside that directory, so an id such as "../x" yields null. A separator is appended to the
     * base so that a sibling like "temp2" can't pass as a prefix of "temp". IO errors also yield
     * null.
     */
    private File createFileThumb(final String id) {
        final File file = new File(fileThumbDir, String.format("%s.png", id));
        try {
            final File base = (fileThumbDir != null ? fileThumbDir : new File("")).getCanonicalFile();
            final String basePath = base.getPath().endsWith(File.separator)
                    ? base.getPath()
                    : base.getPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath) ? file : null;
        } catch (IOException ex) {
            return null;
        }
    }

    public static long getLastUpdate() {
        return LAST_UPDATE;
    }

}
