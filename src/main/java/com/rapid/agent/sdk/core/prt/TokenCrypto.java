package com.rapid.agent.sdk.core.prt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The token key, made from the engine's secret.
 */
public final class TokenCrypto {
    public static final AesKeyHolder keyHolder = new AesKeyHolder();

    private TokenCrypto() {
    }

    /**
     * A 256-bit AES key: the SHA-256 of the secret's UTF-8 bytes.
     */
    public static SecretKey deriveKey(String secret) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
