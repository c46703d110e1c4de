/*
 * Stores string values in app settings, encrypted with AES-GCM under a key that the Android
 * keystore protects. On API 23 and later the AES key lives inside the keystore. On older versions
 * a keystore RSA key pair wraps a random AES key; that key is kept Base64-encoded in a setting and
 * unwrapped on each use. set and get take the GCM path only when the constructor has created these
 * keys, as recorded in success; otherwise, or when GCM throws, they use a SecurityCompatApp
 * fallback stored under its own name prefix. getInstance hands out one shared instance built from
 * the first context it receives.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class SecureData {

    private static SecureData secureData;
    private static final String KEY_ALIAS = "KEY";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String AndroidKeyStore = "AndroidKeyStore";
    private static final String AES_GCM_MODE = "AES/GCM/NoPadding";
    private static final String EMPTY = "";
    /**
     * Loaded AndroidKeyStore; getAESKeyFromKS reloads it and replaces this reference.
     */
    private KeyStore keyStore;
    /**
     * True only when every key-setup step in the constructor finished without throwing.
     */
    private boolean success;

    public static SecureData getInstance(Context context) {
        if (secureData == null) {
            secureData = new SecureData(context);
        }
        return secureData;
    }

    /**
     * The keystore key has to exist before generateAESKey can wrap a new AES key with it. Any
     * exception leaves success false, which sends every set and get to the fallback.
     */
    public SecureData(Context context) {
        try {
            generateEncryptKey(context);
            generateRandomIV(context);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                generateAESKey(context);
            }
            this.success = true;
        } catch (Exception e) {
            this.success = false;
        }
    }

    private void generateEncryptKey(Context context) throws Exception {
        this.keyStore = KeyStore.getInstance(AndroidKeyStore);
        this.keyStore.load(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The key is created only when the alias is absent, so later runs reuse it and values
            // stored earlier stay readable.
            if (!this.keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore);
                    // Turning off randomized encryption lets set pass its own GCM IV to the
                    // cipher; without it the keystore refuses a caller-supplied IV when
                    // encrypting.
                    keyGenerator.init( new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(false)
                            .build());
                keyGenerator.generateKey();
            }
            return;
        }
        // Before API 23 the keystore holds no AES keys, so an RSA key pair with a self-signed
        // certificate valid for 30 years is made instead, used only to wrap the AES key.
        if (!this.keyStore.containsAlias(KEY_ALIAS)) {
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            endDate.add(Calendar.YEAR, 30);
            KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(startDate.getTime())
                    .setEndDate(endDate.getTime())
                    .build();
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, AndroidKeyStore);
            keyPairGenerator.initialize( keyPairGeneratorSpec );
            keyPairGenerator.generateKeyPair();
        }
    }

    private byte[] rsaEncrypt(byte[] secret) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)this.keyStore.getEntry(KEY_ALIAS, null);
        Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        // Encryption needs only the public key, taken from the certificate of the private-key
        // entry.
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream( outputStream, inputCipher );
        cipherOutputStream.write( secret );
        // close finishes the cipher and writes the RSA block into outputStream; reading the array
        // before close would give nothing.
        cipherOutputStream.close();
        return outputStream.toByteArray();
    }

    private byte[] rsaDecrypt(byte[] encrypted) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry(KEY_ALIAS, null);
        Cipher output = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        CipherInputStream cipherInputStream = new CipherInputStream( new ByteArrayInputStream( encrypted ), output );
        ArrayList<Byte> values = new ArrayList<>();
        // Reads one byte at a time until the end of the stream, then copies the boxed bytes into a
        // plain array.
        while (true) {
            int nextByte = cipherInputStream.read();
            if (nextByte == -1) {
                break;
            }
            values.add( (byte) nextByte );
        }
        byte[] bytes = new byte[ values.size() ];
        int size = bytes.length;
        for (int i = 0; i < size; i++) {
            bytes[i] = values.get(i);
        }
        return bytes;
    }

    private void generateAESKey(Context context) throws Exception {
        final String encSymKey = Utils.EnumKeyList.ENC_B64.getKey(context, ":null:");
        // The ":null:" default marks that no wrapped key has been stored yet.
        if (encSymKey == null || encSymKey.equals(":null:")) {
            // 16 random bytes make an AES-128 key. It is stored only RSA-wrapped and
            // Base64-encoded, and it is made once, since the check above finds it on later runs.
            byte[] key = new byte[16];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(key);
            String encrSymmetricKey = Base64.encodeToString(rsaEncrypt( key ), Base64.DEFAULT);
            Utils.EnumKeyList.ENC_B64.setKey(context, encrSymmetricKey);
        }
    }

    private Key getAESKeyFromKS() throws Exception {
        // Reloads the keystore on each call and returns the AES key held under the alias (API 23
        // and later).
        this.keyStore = KeyStore.getInstance(AndroidKeyStore);
        keyStore.load(null);
        return this.keyStore.getKey(KEY_ALIAS, null);
    }

    private Key getSecretKey(Context context) throws Exception {
        // Unwraps the stored AES key with the RSA private key on every call; the plain key is not
        // kept in a field.
        byte[] encrypted = rsaDecrypt( Base64.decode( Utils.EnumKeyList.ENC_B64.getKey(context, ":null:"), Base64.DEFAULT ) );
        return new SecretKeySpec( encrypted, "AES" );
    }

    /**
     * Encrypts the value's UTF-8 bytes and stores the Base64 ciphertext and its IV under names
     * derived from key. Any failure falls through to the fallback below.
     */
    public void set(Context context, String key, String value) {
        Cipher c;
        if (this.success) {
            try {
                // A new IV for every value: GCM must never reuse one with the same key.
                String ivCache = Base64.encodeToString(new SecureRandom().generateSeed(12), Base64.DEFAULT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    c = Cipher.getInstance(AES_GCM_MODE);
                    // 12 bytes is the 96-bit IV length that GCM uses directly; 128 is the tag
                    // length in bits, so the ciphertext is 16 bytes longer than the input.
                    c.init(Cipher.ENCRYPT_MODE, getAESKeyFromKS(), new GCMParameterSpec(128, Base64.decode(ivCache, Base64.DEFAULT)));
                } else {
                    c = Cipher.getInstance(AES_GCM_MODE);
                    c.init(Cipher.ENCRYPT_MODE, getSecretKey(context), new GCMParameterSpec(128, Base64.decode(ivCache, Base64.DEFAULT)));
                }
                value = Base64.encodeToString(c.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
                Utils.EnumKeyList.setKey(context, "SecureData:" + key, value);
                // The IV is saved beside the ciphertext because get needs both to decrypt.
                Utils.EnumKeyList.setKey(context, "SecureDataIV:" + key, ivCache);
                return;
            } catch (Exception ignored) {
            }
        }
        try {
            // If the fallback also fails, nothing is stored and no error reaches the caller.
            value = Utils.bytesToBase64(SecurityCompatApp.encrypt(value, EMPTY, "AES/ECB/PKCS5Padding"));
            Utils.EnumKeyList.setKey(context, "SecureDataException:" + key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirrors set: it decrypts with the value's own IV and returns "" when nothing is stored. It
     * reads the fallback entry when success is false or the GCM attempt throws.
     */
    public String get(Context context, String key) {
        Cipher c;
        if (this.success) {
            try {
                // A value stored before it had an IV of its own was sealed with the shared one.
                String ivCache = Utils.EnumKeyList.getKey(context, "SecureDataIV:" + key, Utils.EnumKeyList.ENC_PUB_IV.getKey(context, ""));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    c = Cipher.getInstance( AES_GCM_MODE );
                    c.init(Cipher.DECRYPT_MODE, getAESKeyFromKS(), new GCMParameterSpec(128, Base64.decode(ivCache, Base64.DEFAULT)));
                } else {
                    c = Cipher.getInstance( AES_GCM_MODE );
                    c.init(Cipher.DECRYPT_MODE, getSecretKey(context), new GCMParameterSpec(128, Base64.decode(ivCache, Base64.DEFAULT)));
                }
                String before = Utils.EnumKeyList.getKey(context, "SecureData:" + key, "");
                if (before.isEmpty()) {
                    return "";
                }
                // doFinal checks the GCM tag; a wrong key, a wrong IV or altered text throws,
                // which leads to the fallback read.
                return new String( c.doFinal( Base64.decode( before.getBytes( StandardCharsets.UTF_8 ), Base64.DEFAULT ) ) );
            } catch (Exception ignored) {
            }
        }
        try {
            String before = Utils.EnumKeyList.getKey(context, "SecureDataException:" + key, "");
            if (before.isEmpty()) {
                return "";
            }
            // Returns "" when no fallback entry exists or its decryption fails.
            return SecurityCompatApp.decrypt(Utils.base64ToBytes(before), EMPTY, "AES/ECB/PKCS5Padding");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Creates the shared IV once and keeps it; get uses it only for values that have no IV of
     * their own.
     */
    public void generateRandomIV(Context context) {
        String ivCache = Utils.EnumKeyList.ENC_PUB_IV.getKey(context, ":null:");
        if (ivCache == null || ivCache.equals(":null:")) {
            ivCache = Base64.encodeToString( new SecureRandom().generateSeed( 12 ), Base64.DEFAULT );
            Utils.EnumKeyList.ENC_PUB_IV.setKey(context, ivCache);
        }
    }

}
