/*
 * Stores and loads byte values per registration type and setting name. Values sit in
 * CacheBytesSmall and are persisted as hex through Utils.EnumKeyList under the key built by
 * createKey.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;

import com.prirotia.holyrics.util.CacheBytesSmall;
import com.prirotia.holyrics.util.Utils;

public class RegisterBytesUtils {
    
    private static final byte[] DEFAULT = new byte[16];
    
    /**
     * For example, type "chat" and name "x" give "RegisterBytesUtils_chat_x".
     */
    public static String createKey(String registerBytesType, String name) {
        return "RegisterBytesUtils_" + registerBytesType + "_" + name;
    }
    
    public static void setBytes(Context context, String registerBytesType, String holyricsSettings, byte[] bytes) {
        final String key = createKey(registerBytesType, holyricsSettings);
        // Writes both the in-memory cache and the persisted hex copy, so a later get finds the
        // value either way.
        CacheBytesSmall.put(key, bytes);
        Utils.EnumKeyList.setKey(context, key, Utils.toHex(bytes));
    }
    
    /**
     * Looks in the cache first, then decodes the persisted hex, and falls back to the shared
     * DEFAULT array when neither exists. A value decoded from hex is not put back into the cache.
     */
    public static byte[] getBytes(Context context, String registerBytesType, String holyricsSettings) {
        final String key = createKey(registerBytesType, holyricsSettings);
        byte[] bytes = CacheBytesSmall.get(key);
        if (bytes == null) {
            String sBytes = Utils.EnumKeyList.getKey(context, key, null);
            if (sBytes != null) {
                bytes = Utils.hexToBytes(sBytes);
            } else {
                bytes = DEFAULT;
            }
        }
        return bytes;
    }
    
}
