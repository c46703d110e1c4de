package com.prirotia.holyrics.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES compatible with the PC: the key is Security.getPass16(key), and CBC uses the same fixed IV
 * as Security.decryptCompatApp.
 */
public class SecurityCompatApp {

    private static final byte[] IV_BYTES = "AAAAAAAAAAAAAAAA".getBytes(StandardCharsets.UTF_8);

    /**
     * ECB, which every PC version accepts (CBC needs 2.15.0, see AppAccess.allowEncType). The type
     * travels with the data, so the peer decrypts with the same one.
     */
    public static String getDefaultTypeCompatApp() {
        return Security.AES_ECB_PKCS5PADDING;
    }

    public static String decrypt(byte[] encrypted, String key, String securityType) throws Exception {
        return Security.decryptCompatApp(encrypted, key, securityType);
    }

    /**
     * The mirror of Security.decryptCompatApp: an empty or unknown type means ECB, and the text
     * is encrypted as UTF-8.
     */
    public static byte[] encrypt(String text, String key, String securityType) throws Exception {
        if (!Security.AES_CBC_PKCS5PADDING.equals(securityType)) {
            securityType = Security.AES_ECB_PKCS5PADDING;
        }
        Cipher cipher = Cipher.getInstance(securityType);
        SecretKeySpec secretKeySpec = new SecretKeySpec(Security.getPass16(key).getBytes(StandardCharsets.UTF_8), "AES");
        if (Security.AES_ECB_PKCS5PADDING.equals(securityType)) {
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(IV_BYTES));
        }
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }
}
