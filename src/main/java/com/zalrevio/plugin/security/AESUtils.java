/*
 * Encrypts and decrypts whole files with AES in CBC mode. The output file is the 16-byte IV
 * followed by the ciphertext, and decrypt reads that IV back before decrypting the rest. Both
 * directions derive the key from the passphrase through cipher, so the same passphrase must be
 * given to both.
 */
package com.zalrevio.plugin.security;

import com.zalrevio.core.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件的 AES 加解密：AES/CBC/PKCS5Padding，密钥为口令的 SHA-256，随机 IV 写在密文文件开头
 */
public final class AESUtils {

    private static final int IV_LENGTH = 16;

    private AESUtils() {
    }

    public static void encrypt(String srcFile, String destFile, String key) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per file means the same input and key give different output each time.
        new SecureRandom().nextBytes(iv);
        try (InputStream in = new FileInputStream(FileUtils.getAbsolutePath(srcFile)); OutputStream out = new FileOutputStream(FileUtils.getAbsolutePath(destFile))) {
            out.write(iv);
            // Closing cipherOut writes the final padded block, so it is closed before the outer
            // stream. 20 bytes of input give 16 + 32 = 48 bytes of file, and 32 bytes give 16 + 48
            // = 64.
            try (OutputStream cipherOut = new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv))) {
                copy(in, cipherOut);
            }
        }
    }

    public static void decrypt(String srcFile, String destFile, String key) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(FileUtils.getAbsolutePath(srcFile))) {
            byte[] iv = new byte[IV_LENGTH];
            // Files shorter than the IV are rejected before any output file is created.
            if (in.read(iv) != IV_LENGTH) {
                throw new IOException("not an encrypted file");
            }
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
            try (OutputStream out = new FileOutputStream(FileUtils.getAbsolutePath(destFile))) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    byte[] plain = cipher.update(buffer, 0, len);
                    if (plain != null) {
                        out.write(plain);
                    }
                }
                // Padding is checked in doFinal, so a bad last block fails here after earlier
                // plaintext has already been written to destFile.
                out.write(cipher.doFinal());
            }
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, so the key is AES-256 whatever the passphrase length.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
