/*
 * Encrypts a byte payload into an Item of three Base64 strings and reverses the process. encHly
 * draws a 16-byte AES key, encrypts the data with AES/CBC/PKCS5Padding under a fixed IV, encrypts
 * that key with the RSA private key, and stores the data's digest encrypted with the same private
 * key. decHly undoes these steps with the matching public key: it recovers the AES key, decrypts,
 * then recomputes the digest over the plaintext and compares it. Items travel as text joined by a
 * delimiter, which is ";" for the String overloads, and DEFAULT_KEY is used wherever no public key
 * is given.
 */
package com.prirotia.holyrics.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HlySec {

    /**
     * Every enc and dec call uses this same IV, so only the key and the ciphertext need storing.
     */
    private static final byte[] IV_BYTES = "AAAAAAAAAAAAAAAA".getBytes(StandardCharsets.UTF_8);
    /**
     * The bytes come from parsing a base-36 literal with BigInteger and taking its
     * two's-complement bytes; they serve as the public key for decHly(Item) and for Item.decrypt
     * with null.
     */
    private static final byte[] DEFAULT_KEY = new BigInteger("-315cv78zb28r3dmzv1ipxy4p1vgg5ywh74itsorqu4u74nbixev1beks0pily506z59ux6agc3ev0mon85hkqph1g4f9ih4x8sq5bde4ynmzz0cq0d87hc1i9dj0yd5r1fq9931454kv9f0vtyx7xxsh1t1gzddskzzsjacmnenvdn4gyvsu6qui26gmjgdrfwy4wljv1800qpnna6wk7qedjfg33cv8qg7i2i9mbx5ybj7am9wggdyunoi0ddx9wu8ao6w01123jgz61wugda3juiojknkq7fz6q1jgad3r40agq7x0iw9aamr8ni51gfdak8u0h7bk5wfl1bxim3a0dwqvp9dh5942el2b5fgqtcdpkrqx5hl2aeaibmj6p4bwclf3i2mh0v5xmz8kso4hnp6dm13oubne6v75jtrodmwevi3zd2ufqly60t61lejeg9887r73sd49mqobda6w48gdp5wvofj0hre5n0ls9ndwh4yfoqej0ylkcyz9awf65id8eehove9t5ashv1yr68gmspu9o9le2ofoz7u59108xmdpiygimt311b2nlb9l2xejagpfijg2iqxkbqi6f8grfza7kbx8avsrcbgxd6x9wkil4i1t3kjrpmd8i3mtr4i9qfd1nrh8skble9fcc80h3xegf1ft1pwud6rjv504c6vwr50bm7wfpstqlcrgfj71urxdhp7u2s5kbvfj0gdcrhhyneggk0v7n1dfuymri3bnlr8pjpgjc0ttnrtr2s7sawp2lrbr61zqj751ojjcru4s3q1qmnwceh5147jj1vhfibcpups814w8aprqvyj4blv1kmglfoc71", 36).toByteArray();

    public static byte[] base64ToBytes(String str) {
        return Utils.base64ToBytes(str);
    }

    public static String bytesToBase64(byte[] bytes) {
        return Utils.bytesToBase64(bytes);
    }

    private static byte[] hash(String algorithm, byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(data, 0, data.length);
        return md.digest();
    }

    private static byte[] dec(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(IV_BYTES));
        return cipher.doFinal(data);
    }

    private static byte[] enc(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(IV_BYTES));
        return cipher.doFinal(data);
    }

    /**
     * The digest is encrypted with the private key so that checkHash can recover it with the
     * matching public key.
     */
    private static byte[] createHash(String algorithm, byte[] data, byte[] privateKey) throws Exception {
        return Security.RSA.encryptWithPrivateKey(hash(algorithm, data), privateKey);
    }

    /**
     * The algorithm is not stored, so it is inferred from the recovered digest's length: up to 16
     * bytes means MD5, up to 32 SHA-256 and up to 64 SHA-512, matching those digests' sizes. A
     * longer result, or any mismatch, throws "Corrupted File".
     */
    private static void checkHash(byte[] data, byte[] hash, byte[] publicKey) throws Exception {
        byte[] reallyHash = Security.RSA.decryptWithPublicKey(hash, publicKey);
        byte[] hashed;
        if (reallyHash.length <= 16) {
            hashed = hash("MD5", data);
        } else if (reallyHash.length <= 32) {
            hashed = hash("SHA-256", data);
        } else if (reallyHash.length <= 64) {
            hashed = hash("SHA-512", data);
        } else {
            throw new Exception("Corrupted File");
        }
        if (!Arrays.equals(hashed, reallyHash)) {
            throw new Exception("Corrupted File");
        }
    }

    /**
     * The AES key must be recovered before decryption, and the check runs after it because the
     * digest was taken over the plaintext. A wrong key typically fails with a padding error in dec
     * before any comparison.
     */
    public static byte[] decHly(Item item, byte[] publicKey) throws Exception {
        byte[] key = item.getKeyBytes();
        key = Security.RSA.decryptWithPublicKey(key, publicKey);
        byte[] data = dec(item.getEncryptedBytes(), key);
        checkHash(data, item.getHashBytes(), publicKey);
        return data;
    }

    public static byte[] decHly(Item item) throws Exception {
        return decHly(item, DEFAULT_KEY);
    }

    public static String decHlyToStr(Item item) throws Exception {
        return new String(decHly(item), StandardCharsets.UTF_8);
    }

    /**
     * Expects "encrypted;key;hash", the form produced by Item.toString(";").
     */
    public static byte[] decHly(String enc) throws Exception {
        return decHly(Item.createSplit(enc, ";"));
    }

    public static String decHlyToStr(String enc) throws Exception {
        return decHlyToStr(Item.createSplit(enc, ";"));
    }

    public static Item encHly(String algorithm, byte[] data, byte[] privateKey) throws Exception {
        // Sixteen key bytes select AES-128.
        byte[] key = new byte[16];
        Utils.random(key);
        byte[] encrypted = enc(data, key);
        // Key and digest are both encrypted with the same private key, so one public key unlocks
        // both during decryption.
        key = Security.RSA.encryptWithPrivateKey(key, privateKey);
        byte[] hash = createHash(algorithm, data, privateKey);
        return new Item().setEncrypted(encrypted).setKey(key).setHash(hash);
    }

    /**
     * MD5 is the default here and for the String overload, which routes through this method.
     */
    public static Item encHly(byte[] data, byte[] privateKey) throws Exception {
        return encHly("MD5", data, privateKey);
    }

    public static Item encHlyMD5(byte[] data, byte[] privateKey) throws Exception {
        return encHly("MD5", data, privateKey);
    }

    public static Item encHlySHA256(byte[] data, byte[] privateKey) throws Exception {
        return encHly("SHA-256", data, privateKey);
    }

    public static Item encHlySHA512(byte[] data, byte[] privateKey) throws Exception {
        return encHly("SHA-512", data, privateKey);
    }

    public static Item encHly(String text, byte[] privateKey) throws Exception {
        // Text is encoded as UTF-8, which decHlyToStr and decryptStr assume when turning bytes
        // back into text.
        return encHly(text.getBytes(StandardCharsets.UTF_8), privateKey);
    }

    /**
     * Holds the three parts as Base64 text; the byte-array setters encode and the *Bytes getters
     * decode, so callers can work in either form.
     */
    public static class Item {

        private String encrypted;
        private String key;
        private String hash;

        public String getEncrypted() {
            return encrypted;
        }

        public Item setEncrypted(String encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        public Item setEncrypted(byte[] encrypted) {
            return setEncrypted(bytesToBase64(encrypted));
        }

        public String getKey() {
            return key;
        }

        public Item setKey(String key) {
            this.key = key;
            return this;
        }

        public Item setKey(byte[] key) {
            return setKey(bytesToBase64(key));
        }

        public String getHash() {
            return hash;
        }

        public Item setHash(String hash) {
            this.hash = hash;
            return this;
        }

        public Item setHash(byte[] hash) {
            return setHash(bytesToBase64(hash));
        }

        public byte[] getEncryptedBytes() {
            return base64ToBytes(encrypted);
        }

        public byte[] getKeyBytes() {
            return base64ToBytes(key);
        }

        public byte[] getHashBytes() {
            return base64ToBytes(hash);
        }

        public String toString(String delimiter) {
            // Parts are joined in the order encrypted, key, hash, which is the order createSplit
            // reads; unset parts appear as "null".
            return encrypted + delimiter + key + delimiter + hash;
        }

        public byte[] decrypt(byte[] publicKey) throws Exception {
            // A null key falls back to DEFAULT_KEY.
            return decHly(this, publicKey == null ? DEFAULT_KEY : publicKey);
        }

        public byte[] decrypt() throws Exception {
            return decrypt(null);
        }

        public String decryptStr(byte[] publicKey) throws Exception {
            return new String(decrypt(publicKey), StandardCharsets.UTF_8);
        }

        public String decryptStr() throws Exception {
            return decryptStr(null);
        }

        /**
         * The delimiter is a regular expression for String.split, so characters such as "|" or "."
         * need escaping. Parts beyond the third are ignored and missing ones stay null. A null str
         * leaves an empty Item because the exception is swallowed.
         */
        public static Item createSplit(String str, String delimiter) {
            Item item = new Item();
            try {
                String[] a = str.split(delimiter);
                for (int i = 0; i < a.length; i++) {
                    switch (i) {
                        case 0:
                            item.setEncrypted(a[0]);
                            break;
                        case 1:
                            item.setKey(a[1]);
                            break;
                        case 2:
                            item.setHash(a[2]);
                            break;
                    }
                }
            } catch (Exception e) {

            }
            return item;
        }

    }

}
