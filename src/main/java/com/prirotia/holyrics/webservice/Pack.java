/*
 * Pack is the message envelope: a string-keyed map filled with chained put calls, serialized as
 * {"map":{...}} with an optional checksum, and read back through typed getters. encrypt wraps a
 * pack into an outer pack that carries the encrypted JSON as base64 "pack64" plus the cipher type,
 * and createDecrypt reverses that. Parse, decrypt and encrypt failures are not thrown; they come
 * back as packs that are not ok, with error "exception".
 */
package com.prirotia.holyrics.webservice;

import com.prirotia.holyrics.util.SecurityCompatApp;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONObject;

public class Pack {

    /**
     * KEY_OK is stored as the string "true" or "false" and parsed back by isOk.
     */
    public static final String KEY_OK = "key_ok";
    public static final String KEY_ERROR = "key_error";
    public static final String KEY_ENCRYPT_TYPE = "key_encrypt_type";
    public final Map<String, Object> map = new HashMap<>();

    /**
     * Any parse failure returns a not-ok pack with error "exception" instead of throwing.
     */
    public static Pack create(String json) {
        try {
            return Values.fromJson(json, Pack.class);
        } catch (Exception ex) {
            return create(false, "exception");
        }
    }

    public static Pack create(boolean ok, String errorKey) {
        return new Pack()
                .put(KEY_OK, String.valueOf(ok))
                .put(KEY_ERROR, errorKey);
    }

    public static Pack create(boolean ok) {
        return create(ok, "");
    }

    public static Pack create() {
        return create(true, "");
    }

    /**
     * Decodes "pack64" (an empty string if absent), decrypts it with the key and this pack's
     * cipher type, parses the result and tags it with the same type.
     */
    public static Pack createDecrypt(Pack pack, String key) {
        try {
            byte[] dataDecoded = Utils.base64ToBytes(pack.getString("pack64", ""));
            String type = pack.getEncryptType();
            return create(SecurityCompatApp.decrypt(dataDecoded, key, type)).setEncryptType(type);
        } catch (Exception ex) {
            return create(false, "exception");
        }
    }

    /**
     * The checksum form is used only when AppAccess has a token and this pack contains
     * "pwd2_token". The checksum is computed over the plain {"map":...} text and then placed
     * before "map". Any exception yields "".
     */
    public String toJSon() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : this.map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            String jsonMap = json.toString();
            String v = "{\"map\":" + jsonMap + "}";
            if (!AppAccess.containsToken()) {
                return v;
            }
            if (!this.map.containsKey("pwd2_token")) {
                return v;
            }
            long chksum = Pack.createChksum(v, AppAccess.getKeyToPackChksum());
            return "{\"chksum\":" + chksum + ",\"map\":" + jsonMap + "}";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Step is 5 below 5120 chars, 16 above 16384, otherwise length/1024 (8192 gives 8). Characters
     * are sampled from index 3 onward every step chars, then the key chars follow, each char as
     * two bytes low byte first. The buffer is sized from round(length/step), so any unused
     * trailing zero bytes are also fed to Adler32.
     */
    public static long createChksum(String data, char[] key) {
        try {
            int length = data.length();
            int step;
            if (length < 5 * 1024) {
                step = 5;
            } else if (length > 16 * 1024) {
                step = 16;
            } else {
                step = length / 1024;
            }
            byte[] toChksum = new byte[(Math.round(length / (float) step) + key.length + 1) * 2];
            int index = 0;
            for (int i = 3; i < length; i = i + step) {
                char c = data.charAt(i);
                toChksum[index++] = (byte) (c & 0xFF);
                toChksum[index++] = (byte) ((c >> 8) & 0xFF);
            }
            for (char c : key) {
                toChksum[index++] = (byte) (c & 0xFF);
                toChksum[index++] = (byte) ((c >> 8) & 0xFF);
            }
            Adler32 adler32 = new Adler32();
            adler32.update(toChksum);
            return adler32.getValue();
        } catch (Exception ex) {
            return Utils.generateMillisecondId();
        }
    }

    /**
     * Mutates this pack first (AppAccess.setupID and the cipher type) so the encrypted JSON
     * carries them. The returned pack is new and exposes only ok, "request" in clear, "pack64" and
     * the type.
     */
    public Pack encrypt(String key) {
        try {
            AppAccess.setupID(this);
            String type = SecurityCompatApp.getDefaultTypeCompatApp();
            setEncryptType(type);
            String md64 = Utils.bytesToBase64(SecurityCompatApp.encrypt(this.toJSon(), key, type));
            return create(true)
                    .put("request", getString("request", ""))
                    .put("pack64", md64)
                    .setEncryptType(type);
        } catch (Exception ex) {
            return create(false, "exception");
        }
    }

    /**
     * Integer and Long values are stored as strings, while other objects such as Boolean are
     * stored as they are; data must not be null, because getClass is called on it.
     */
    public Pack put(String key, Object data) {
        if ((data.getClass().isPrimitive()) || (Long.class.isInstance(data)) || (Integer.class.isInstance(data))) {
            this.map.put(key, data.toString());
        } else {
            this.map.put(key, data);
        }
        return this;
    }

    public boolean isOk() {
        return Boolean.parseBoolean(this.map.get(KEY_OK) + "");
    }

    public String error() {
        Object error = this.map.get(KEY_ERROR);
        return error != null ? error.toString() : "";
    }

    public String getString(String key, String defValue) {
        Object obj = this.map.get(key);
        return obj != null ? obj.toString() : defValue;
    }

    /**
     * A missing key returns null; a value that is not a List fails the cast and returns an empty
     * list.
     */
    public List<String> getList(String key) {
        try {
            return (List) this.map.get(key);
        } catch (Exception ex) {
            return new ArrayList();
        }
    }

    /**
     * A missing key becomes "null" and parses as false.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(this.map.get(key) + "");
    }

    /**
     * A missing key or a non-numeric value returns defValue.
     */
    public int getInt(String key, int defValue) {
        try {
            return Integer.parseInt(this.map.get(key).toString());
        } catch (Exception ex) {
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        try {
            return Long.parseLong(this.map.get(key).toString());
        } catch (Exception ex) {
            return defValue;
        }
    }

    public boolean isInvalidPassword() {
        return !isOk() && error().equals("invalid_password");
    }

    public Pack setEncryptType(String type) {
        return put(KEY_ENCRYPT_TYPE, type);
    }

    /**
     * A pack with no cipher type is treated as "AES/ECB/PKCS5Padding".
     */
    public String getEncryptType() {
        return getString(KEY_ENCRYPT_TYPE, "AES/ECB/PKCS5Padding");
    }

}
