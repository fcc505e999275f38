package com.stream.prt.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native PRT library, which is not served: it holds only the members that the SDK
 * calls, and encrypts with the JDK's AES.
 */
public final class JniApiImpl {
    private static final JniApiImpl INSTANCE = new JniApiImpl();

    private JniApiImpl() {
    }

    public static JniApiImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Encrypts content with AES under a 128-bit key made from the SHA-256 of key, and returns the
     * result as Base64 text bytes, or null when it can't.
     */
    public byte[] aesEncrypt(byte[] key, byte[] content, int mode, int padding) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"));
            return Base64.getEncoder().encode(cipher.doFinal(content));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
