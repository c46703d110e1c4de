/*
 * Keeps one encoded data object of type T and a hash of it, stored either as a settings entry or
 * in a file named after the key plus ".tmp". update decodes a new payload first and stores the
 * payload and its MD5 hash only if decoding yields an object. It then drops the cached instance.
 * get decodes the stored payload lazily under the same lock, and when decoding fails it falls back
 * to an instance built by the no-argument constructor.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.HlySec;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.RW;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.ZipUtils;

import java.nio.charset.StandardCharsets;

public class OnlineDataDefault<T> {

    private final String keyData64;
    private final String keyData64Hash;
    private final Class<T> clazz;
    private final boolean saveOnSettings;
    private T instance;

    public OnlineDataDefault(String key, Class<T> clazz, boolean saveOnSettings) {
        this.keyData64 = key;
        this.keyData64Hash = key + "_hash";
        this.clazz = clazz;
        this.saveOnSettings = saveOnSettings;
    }

    protected T read(String jsonStr) {
        return GsonUtils.GSON.fromJson(jsonStr, clazz);
    }

    /**
     * Returns null when clazz has no accessible no-argument constructor or the constructor throws,
     * so get can return null.
     */
    protected T getDefaultInstance() {
        try {
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * saveOnSettings selects the store: a settings entry, or the UTF-8 content of the file key +
     * ".tmp"; a failed file read yields "".
     */
    private String getString(String key) {
        if (saveOnSettings) {
            return Utils.EnumKeyList.getKey(App.getContext(), key, "");
        } else {
            try {
                byte[] arr = RW.read(App.getContext(), key + ".tmp");
                return new String(arr, StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "";
            }
        }
    }

    private void setString(String key, String value) {
        if (saveOnSettings) {
            Utils.EnumKeyList.setKey(App.getContext(), key, value);
        } else {
            try {
                RW.write(App.getContext(), key + ".tmp", value.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Steps run in this order: decHlyToStr, base64 to bytes, GZIP unzip, UTF-8 text, then read;
     * any exception yields null.
     */
    private T read_data64(String data64) {
        try {
            byte[] arr = Utils.base64ToBytes(HlySec.decHlyToStr(data64));
            byte[] ziparr = ZipUtils.unzipBytesGZIP(arr);
            return read(new String(ziparr, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public final void update(String data64) {
        if (!StrUtils.accept(data64)) {
            return;
        }
        // The work is deferred through MyThread.runLater, and the payload is decoded before
        // anything is written, so a payload that cannot be decoded leaves the stored data
        // unchanged.
        MyThread.runLater(() -> {
            try {
                T readedData = read_data64(data64);
                if (readedData == null) {
                    return;
                }
                // Uses the same monitor as get, so get cannot pair the new payload with a stale
                // instance; instance is nulled rather than set, so the next get decodes the stored
                // payload again.
                synchronized (OnlineDataDefault.this) {
                    setString(keyData64, data64);
                    setString(keyData64Hash, Security.getMD5_zeroFill(data64));
                    instance = null;
                }
            } catch (Exception ignored) {
            }
        });
    }

    public String getData64() {
        try {
            return StrUtils.notNull(getString(keyData64));
        } catch (Exception | Error e) {
            return "";
        }
    }

    public String getData64Hash() {
        try {
            return StrUtils.notNull(getString(keyData64Hash));
        } catch (Exception | Error ignored) {
            return "";
        }
    }

    /**
     * The decoded object stays cached until update replaces the payload; a missing or broken
     * payload yields the default instance instead.
     */
    public final synchronized T get() {
        if (instance == null) {
            T tmpInstance = null;
            try {
                tmpInstance = read_data64(getString(keyData64));
            } catch (Exception | Error ignored) {
            }
            if (tmpInstance == null) {
                tmpInstance = getDefaultInstance();
            }
            instance = tmpInstance;
        }
        return instance;
    }
}
