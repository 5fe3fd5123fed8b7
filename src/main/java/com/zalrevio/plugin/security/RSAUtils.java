/*
 * RSA helpers that turn Base64 key text into key objects and encrypt or decrypt a single block
 * with PKCS#1 padding.
 */
package com.zalrevio.plugin.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 加解密：RSA/ECB/PKCS1Padding，公钥 X.509、私钥 PKCS#8，均为 Base64
 */
public final class RSAUtils {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RSAUtils() {
    }

    /**
     * PEM 格式的密钥去掉首尾标记和空白，得到 Base64
     */
    public static String convert(String key) {
        // First removes the -----BEGIN …----- and -----END …----- markers, then every whitespace
        // character, leaving the bare Base64 body.
        return key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    }

    public static PublicKey loadPublicKey(String base64) throws GeneralSecurityException {
        // The text is decoded as given, so any PEM markers must already be removed, for example
        // through convert.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Utils.decode(base64)));
    }

    public static PrivateKey loadPrivateKey(String base64) throws GeneralSecurityException {
        // Runs convert first, so PEM text can be passed here directly.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64Utils.decode(convert(base64))));
    }

    public static byte[] encryptData(byte[] data, PublicKey publicKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // The data must fit one block: at most the key size in bytes minus 11, which is 245 bytes
        // for a 2048-bit key. Anything longer makes doFinal throw.
        return cipher.doFinal(data);
    }

    public static byte[] decryptData(byte[] data, PrivateKey privateKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }
}
