package com.rapid.agent.sdk.core.prt;

import javax.crypto.SecretKey;

/**
 * Holds the AES key that tokens are made with.
 */
public class AesKeyHolder {
    public volatile SecretKey key;
}
