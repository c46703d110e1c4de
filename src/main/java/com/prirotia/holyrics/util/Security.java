/*
 * Hashing and encryption helpers. Digest results are cached in one map guarded by one lock, and
 * the SHA variants prefix their cache keys with the algorithm name. The AES decryptor derives a
 * 16-character key with getPass16 and accepts only ECB, or CBC with a fixed IV. The nested RSA
 * class passes keys around as Java-serialized bytes or as base-36 text of those bytes. XOR applies
 * a repeating key to text, with Base64 at the encoded end.
 */
package com.prirotia.holyrics.util;

import com.prirotia.holyrics.model.pojo.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {

    private static final String IV = "AAAAAAAAAAAAAAAA";
    /**
     * A fixed 16-byte IV used for every CBC decryption.
     */
    private static final byte[] IV_BYTES = IV.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    /**
     * Cache for the digest methods; setCache empties it entirely once it holds more than 512
     * entries.
     */
    private static final Map<String, String> MAP_CACHE = new HashMap<>();
    private static final Object MAP_CACHE_LOCK = new Object();
    public static final String AES_ECB_PKCS5PADDING = "AES/ECB/PKCS5Padding";
    public static final String AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";

    /**
     * Hashes the input written twice, after XORing every third byte (indices 0, 3, 6, ...) with
     * zero. For example, "ab" becomes "abab" with bytes 0 and 3 changed. The result is cached
     * under zero followed by the input, and any failure returns "".
     */
    public static String getMD5(final String original, final int zero) {
        final String mapCache = getCache("" + zero + original);
        if (mapCache != null) {
            return mapCache;
        }
        try {
            final String dup = original + original;
            // getBytes() uses the platform default charset, so the bytes depend on it.
            final byte[] xor = dup.getBytes();
            for (int i = 0; i < xor.length; i++) {
                if (i % 3 == 0) {
                    xor[i] = (byte) (xor[i] ^ zero);
                }
            }
            final MessageDigest md = MessageDigest.getInstance("");
            md.update(xor, 0, dup.length());
            // Signum 1 makes BigInteger read the digest as positive, and toString(16) drops
            // leading zero digits, so the hex can be shorter than two characters per digest byte.
            final String hash = new BigInteger(1, md.digest()).toString(16);
            setCache("" + zero + original, hash);
            return hash;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same as the two-argument form but without doubling or XOR; cached under the input alone.
     */
    public static String getMD5(final String original) {
        final String mapCache = getCache("" + original);
        if (mapCache != null) {
            return mapCache;
        }
        try {
            final byte[] xor = original.getBytes();
            final MessageDigest md = MessageDigest.getInstance("");
            md.update(xor, 0, original.length());
            final String hash = new BigInteger(1, md.digest()).toString(16);
            setCache("" + original, hash);
            return hash;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the first 16 characters of the SHA-256 text of key. If that throws, it repeats key
     * until it is at least 16 characters long and cuts it, so "abcde" becomes "abcdeabcdeabcdea".
     * A null key is treated like an empty one.
     */
    public static String getPass16(String key) {
        if (key == null || key.isEmpty()) {
            key = "";
        }
        try {
            return getSHA256(key).substring(0, 16);
        } catch (Exception ignored) {
        }
        while (key.length() < 16) {
            key += key;
        }
        return key.substring(0, 16);
    }

    public static String getSHA256(String original) throws Exception {
        // The "sha256" prefix keeps these entries apart from other digests of the same input.
        final String cache = getCache("sha256" + original);
        if (cache != null) {
            return cache;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(original.getBytes("UTF-8"));
        StringBuilder hexString = new StringBuilder();
        // Masking with 0xff turns negative Java bytes into 0-255 before formatting, so they aren't
        // sign-extended.
        for (byte aHash : hash) {
            hexString.append(String.format("", 0xff & aHash));
        }
        String s = hexString.toString();
        setCache("sha256" + original, s);
        return s;
    }

    public static String getSHA512(final String original) throws Exception {
        final String cache = getCache("sha512" + original);
        if (cache != null) {
            return cache;
        }
        // Cached under "sha512" plus the input; the digest bytes become text through
        // ByteUtils.toHexaLC.
        final MessageDigest digest = MessageDigest.getInstance("SHA-512");
        final String s = ByteUtils.toHexaLC(digest.digest(original.getBytes(StandardCharsets.UTF_8)));
        setCache("sha512" + original, s);
        return s;
    }

    private static String getCache(final String key) {
        synchronized (MAP_CACHE_LOCK) {
            return MAP_CACHE.get(key);
        }	//synchronized
    }

    private static void setCache(final String key, final String hash) {
        synchronized (MAP_CACHE_LOCK) {
            // Empties the whole map rather than evicting one entry: a put at 512 entries makes
            // 513, and the next put starts again from one.
            if (MAP_CACHE.size() > 512) {
                MAP_CACHE.clear();
            }
            MAP_CACHE.put(key, hash);
        }	//synchronized
    }


    /**
     * Like getMD5(original) and sharing its cache keys, but the length passed to update is the
     * byte count of the default-charset encoding.
     */
    public static String getMD5_zeroFill(final String original) {
        final String mapCache = getCache("" + original);
        if (mapCache != null) {
            return mapCache;
        }
        try {
            final byte[] xor = original.getBytes();
            final MessageDigest md = MessageDigest.getInstance("");
            md.update(xor, 0, xor.length);
            String hex = new BigInteger(1, md.digest()).toString(16);
            while (hex.length() < 32) {
                hex = "" + hex;
            }
            setCache("" + original, hex);
            return hex;
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Only the CBC and ECB constants pass through; null, empty or any other mode becomes ECB.
     */
    private static String safeTypeCompatApp(String safeType) {
        if (safeType == null || safeType.isEmpty()) {
            return AES_ECB_PKCS5PADDING;
        }
        switch (safeType) {
            case AES_CBC_PKCS5PADDING:
            case AES_ECB_PKCS5PADDING:
                break;
            default:
                safeType = AES_ECB_PKCS5PADDING;
                break;
        }
        return safeType;
    }


    public static String decryptCompatApp(final byte[] encrypted, final String key, String securityType) throws Exception {
        securityType = safeTypeCompatApp(securityType);
        Cipher cipher = Cipher.getInstance(securityType);
        // A 16-character key is 16 bytes when it is ASCII, which gives AES-128.
        final byte[] keyBytes = getPass16(key).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        // ECB takes no IV; CBC always gets the fixed IV_BYTES. The plaintext is decoded as UTF-8.
        if (AES_ECB_PKCS5PADDING.equals(securityType)) {
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(IV_BYTES));
        }
        return new String(cipher.doFinal(encrypted), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String decryptCompatAppECB(final byte[] encrypted, final String key) throws Exception {
        return decryptCompatApp(encrypted, key, AES_ECB_PKCS5PADDING);
    }

    public static class RSA {

        public static final String ALGORITHM = "RSA/ECB/PKCS1Padding";

        /**
         * Returns (private, public), each a Java-serialized key object rather than a raw key
         * encoding; size is the modulus length in bits.
         */
        public static Pair<byte[], byte[]> generate(int size) throws Exception {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(size);
            KeyPair keyPair = kpg.generateKeyPair();
            byte[] privateKey = getBytes(keyPair.getPrivate());
            byte[] publicKey = getBytes(keyPair.getPublic());
            return Pair.create(privateKey, publicKey);
        }

        public static Pair<String, String> generateStr(int size) throws Exception {
            Pair<byte[], byte[]> keys = generate(size);
            // BigInteger reads the bytes as a signed two's-complement number and prints it in base
            // 36; the String overloads below turn it back with toByteArray.
            String privateKey = new BigInteger(keys.getKey()).toString(36);
            String publicKey = new BigInteger(keys.getVal()).toString(36);
            return Pair.create(privateKey, publicKey);
        }

        public static Pair<byte[], byte[]> generate() throws Exception {
            // 1024-bit keys; with PKCS#1 padding one call can encrypt at most 1024/8 - 11 = 117
            // bytes.
            return generate(1024);
        }

        public static Pair<String, String> generateStr() throws Exception {
            return generateStr(1024);
        }

        public static byte[] getBytes(Object o) throws Exception {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                try (ObjectOutputStream oos = new ObjectOutputStream(byteArrayOutputStream)) {
                    oos.writeObject(o);
                    oos.flush();
                    return byteArrayOutputStream.toByteArray();
                }
            }
        }

        /**
         * Deserializes the bytes and returns null, not an exception, when the object is not of the
         * requested type.
         */
        public static <T> T read(byte[] bytes, Class<T> type) throws Exception {
            try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
                try (ObjectInputStream is = new ObjectInputStream(in)) {
                    Object o = is.readObject();
                    return type.isInstance(o) ? (T) o : null;
                }
            }
        }

        public static byte[] encryptWithPublicKey(byte[] decrypted, byte[] key) throws Exception {
            PublicKey publicKey = read(key, PublicKey.class);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(decrypted);
        }

        public static byte[] decryptWithPrivateKey(byte[] encrypted, byte[] key) throws Exception {
            PrivateKey privateKey = read(key, PrivateKey.class);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encrypted);
        }

        public static byte[] encryptWithPublicKey(byte[] decrypted, String key) throws Exception {
            // Reverses generateStr's base-36 text back into the serialized key bytes.
            byte[] keyBytes = new BigInteger(key, 36).toByteArray();
            return encryptWithPublicKey(decrypted, keyBytes);
        }

        public static byte[] decryptWithPrivateKey(byte[] encrypted, String key) throws Exception {
            byte[] keyBytes = new BigInteger(key, 36).toByteArray();
            return decryptWithPrivateKey(encrypted, keyBytes);
        }

        /**
         * The reverse direction: data encrypted with the private key is read back with
         * decryptWithPublicKey.
         */
        public static byte[] encryptWithPrivateKey(byte[] decrypted, byte[] key) throws Exception {
            PrivateKey privateKey = read(key, PrivateKey.class);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            return cipher.doFinal(decrypted);
        }

        public static byte[] decryptWithPublicKey(byte[] encrypted, byte[] key) throws Exception {
            PublicKey publicKey = read(key, PublicKey.class);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return cipher.doFinal(encrypted);
        }

        public static byte[] encryptWithPrivateKey(byte[] decrypted, String key) throws Exception {
            byte[] keyBytes = new BigInteger(key, 36).toByteArray();
            return encryptWithPrivateKey(decrypted, keyBytes);
        }

        public static byte[] decryptWithPublicKey(byte[] encrypted, String key) throws Exception {
            byte[] keyBytes = new BigInteger(key, 36).toByteArray();
            return decryptWithPublicKey(encrypted, keyBytes);
        }

    }

    public static class XOR {

        //key : UTF_8
        //text : B64 UTF_8
        public static String d(final String text, final char[] key) {
            // Decodes Base64 into UTF-8 text, then XORs each character with the key in a cycle:
            // with key "ab", characters 0, 1 and 2 use a, b and a. An empty key returns text as
            // given, still Base64, and any failure returns "".
            try {
                if (key.length == 0) {
                    return text;
                }
                final String real = new String(Utils.base64ToBytes(text), java.nio.charset.StandardCharsets.UTF_8);
                final StringBuilder sb = new StringBuilder(real.length() * 2);
                // The inner loop restarts k at 0 on each outer pass while i keeps advancing, which
                // repeats the key across the text.
                for (int i = 0; i < real.length(); ) {
                    for (int k = 0; k < key.length && i < real.length(); k++, i++) {
                        sb.append((char) (real.charAt(i) ^ key[k]));
                    }
                }
                return sb.toString();
            } catch (Exception e) {
                return "";
            }
        }

        public static String d(final String text, final String key) {
            return d(text, key.toCharArray());
        }

        //key : UTF_8
        //return : B64 UTF_8
        public static String e(final String text, final char[] key) {
            // XORs each character with the cycling key, then encodes the result as UTF-8 and
            // Base64, the form that d reverses; an empty key returns text unencoded.
            try {
                if (key.length == 0) {
                    return text;
                }
                final char[] real = new char[text.length()];
                for (int i = 0; i < text.length(); ) {
                    for (int k = 0; k < key.length && i < text.length(); k++, i++) {
                        real[i] = (char) (text.charAt(i) ^ key[k]);
                    }
                }
                return Utils.bytesToBase64(new String(real).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                return "";
            }
        }

        public static String e(final String text, final String key) {
            return e(text, key.toCharArray());
        }

    }

}
