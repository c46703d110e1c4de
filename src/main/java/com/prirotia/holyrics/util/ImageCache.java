/*
 * Caches thumbnail bytes by URI string in a LinkedHashMap kept in least-recently-used order,
 * capped near 2 MiB and persisted with RWObj. The synchronous get loads the map lazily, then
 * either returns a hit after moving it to the newest position or generates a thumbnail and stores
 * it. The callback overloads queue work in FUTURE_LIST. A scheduled task posts each queued
 * Runnable to a dedicated HandlerThread, and results are delivered on the UI thread. Each store
 * triggers a debounced save that writes the map about one second after the last store.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import com.prirotia.holyrics.util.function.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ImageCache {

    private static Context CONTEXT;
    private static final String FILE_NAME = "thumbnail-hly";
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, compared against the summed lengths of the stored arrays.
     */
    private static final long MAX_BYTES_CACHE = 2 * 1024 * 1024;
    private static final int MAX_WIDTH = 320;
    private static final int MAX_HEIGHT = 180;
    private static LinkedHashMap<String, byte[]> MAP;
    private static final List<Runnable> FUTURE_LIST = new ArrayList<>();
    private static final Object FUTURE_LIST_LOCK = new Object();
    public static final Handler HANDLER;

    static {
        // A single HandlerThread means queued loads run one at a time, in queue order, off the UI
        // thread.
        HandlerThread t = new HandlerThread("image_cache");
        t.start();
        HANDLER = new Handler(t.getLooper());
        MyThread.schedule(new MyThread.IScheduleThreadTask() {
            @Override
            public void run() {
                try {
                    // getFutureRunnable returns null if the list emptied between the isEmpty check
                    // and the removal, and the loop then checks again.
                    while (!FUTURE_LIST.isEmpty()) {
                        Runnable r = getFutureRunnable();
                        if (r != null) {
                            HANDLER.post(r);
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public int getDelay() {
                return 250;
            }

            @Override
            public boolean isAlive() {
                return true;
            }
        });
    }

    public static Drawable get(Context context, Uri uri) {
        return get(context, uri, MAX_WIDTH, MAX_HEIGHT);
    }

    /**
     * Static synchronized, so lookups, stores and save() share the class lock and do not touch MAP
     * at the same time.
     */
    public synchronized static Drawable get(Context context, Uri uri, double maxWidth, double maxHeight) {
        byte[] bytes;
        if (MAP == null) {
            MAP = load(context);
        }
        String key = String.valueOf(uri.toString());
        bytes = MAP.get(key);
        if (bytes == null) {
            bytes = Img.generateThumbnail(context, uri, maxWidth, maxHeight);
            put(context, key, bytes);
        } else {
            // Removing and re-adding moves the key to the end, so eviction in put, which takes the
            // first key, drops the least recently used entry.
            MAP.remove(key);
            MAP.put(key, bytes);
        }
        return Img.decode(context, bytes);
    }

    /**
     * Only queues the load; it runs after the scheduled task moves it to HANDLER, and callback
     * then runs on the UI thread.
     */
    public static void get(Context context, final Uri uri, final int maxWidth, final int maxHeight, final Consumer<Drawable> callback) {
        synchronized (FUTURE_LIST_LOCK) {
            FUTURE_LIST.add(new Runnable() {
                @Override
                public void run() {
                    final Drawable drawable = get(context, uri, maxWidth, maxHeight);
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(drawable);
                        }
                    });
                }
            });
        }
    }

    private static Runnable getFutureRunnable() {
        try {
            synchronized (FUTURE_LIST_LOCK) {
                return FUTURE_LIST.remove(0);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void get(Context context, Uri uri, final ImageView imageView) {
        get(context, uri, MAX_WIDTH, MAX_HEIGHT, imageView);
    }

    public static void get(Context context, final Uri uri, final int maxWidth, final int maxHeight, final ImageView imageView) {
        if (imageView == null) {
            return;
        }
        get(context, uri, maxWidth, maxHeight, new Consumer<Drawable>() {
            @Override
            public void accept(Drawable drawable) {
                imageView.setImageDrawable(drawable);
            }
        });
    }

    public static void get(Context context, Uri uri, Consumer<Drawable> callback) {
        get(context, uri, MAX_WIDTH, MAX_HEIGHT, callback);
    }

    private static void put(Context context, String key, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        // Eviction runs before the new entry is added, so the total can exceed the cap by that
        // entry's size. Example: at 2,100,000 bytes made of 10,000-byte entries, one is evicted
        // (2,090,000), then a 20,000-byte thumbnail brings the total to 2,110,000.
        while (!MAP.isEmpty() && (size() > MAX_BYTES_CACHE)) {
            MAP.remove(MAP.keySet().iterator().next());
        }
        MAP.put(key, bytes);
        saveTrue(context);
    }

    private static long size() {
        long size = 0;
        for (byte[] b : MAP.values()) {
            size += b.length;
        }
        return size;
    }

    public static LinkedHashMap<String, byte[]> load(Context context) {
        try {
            LinkedHashMap map = RWObj.read(context, FILE_NAME, LinkedHashMap.class);
            // The file is read as a raw LinkedHashMap whose element types erasure leaves
            // unchecked, so checkGenerics inspects every key and value; an unreadable or mistyped
            // file yields an empty map.
            if (map != null && checkGenerics(map)) {
                return map;
            }
        } catch (Exception e) {

        }
        return new LinkedHashMap<>();
    }

    private static boolean checkGenerics(LinkedHashMap map) {
        try {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                if (!String.class.isInstance(it.next())) {
                    return false;
                }
            }
            it = map.values().iterator();
            while (it.hasNext()) {
                if (!byte[].class.isInstance(it.next())) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Writes using the Context stored by the latest saveTrue call.
     */
    private synchronized static void save() {
        if (MAP != null) {
            RWObj.write(CONTEXT, FILE_NAME, MAP);
        }
    }

    /**
     * -1 means no countdown is running; otherwise the field holds the milliseconds left before
     * saving.
     */
    private static long timeRun = -1;
    private static final Object SAVE_LOCK = new Object();
    private static final long timeDelay = 1000; // 1 segundo
    private static Runnable RUNNABLE_SAVE = new Runnable() {
        @Override
        public void run() {
            synchronized (SAVE_LOCK) {
                // A thread arriving while a countdown runs only resets it to 1000 and exits.
                // Example: stores at 0 ms and 300 ms leave one waiting thread, which saves at
                // about 1300 ms.
                if (timeRun >= 0) {
                    timeRun = timeDelay;
                    return;
                }
                timeRun = timeDelay;
            }
            while (true) {
                Utils.sleep(100);
                synchronized (SAVE_LOCK) {
                    timeRun -= 100;
                    if (timeRun <= 0) {
                        timeRun = -1;
                        break;
                    }
                }
            }
            ImageCache.save();
        }
    };

    /**
     * Starts a new thread on each call, but only the first thread of a burst waits and saves.
     */
    public static void saveTrue(Context context) {
        CONTEXT = context;
        new Thread(RUNNABLE_SAVE).start();
    }

}
