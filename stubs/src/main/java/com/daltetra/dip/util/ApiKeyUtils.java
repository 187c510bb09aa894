// Stand-in for the platform's API key helpers: secret generation, optional SHA-256 hashing of stored secrets, in-memory key expiry.
package com.daltetra.dip.util;

import com.daltetra.dip.security.model.PublicAPIKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class ApiKeyUtils {
    /** Stored secrets that are hashes carry this prefix, so plain and hashed secrets can coexist. */
    public static final String HASH_PREFIX = "sha256:";
    /** In-memory keys live less than a day. */
    public static final long IN_MEMORY_KEY_LIFETIME_MS = 12L * 3600 * 1000;
    public static final String IN_MEMORY_KEY_ID_PREFIX = "dkuimk-";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    private static volatile boolean useHashedApiKeys = false;

    private ApiKeyUtils() {
    }

    public static boolean useHashedApiKeys() {
        return useHashedApiKeys;
    }

    public static void setUseHashedApiKeys(boolean b) {
        useHashedApiKeys = b;
    }

    private static String random(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(ALPHABET[RANDOM.nextInt(ALPHABET.length)]);
        return sb.toString();
    }

    public static String generateApiKeySecret() {
        return random(32);
    }

    public static String generateInMemoryApiKeyId() {
        return IN_MEMORY_KEY_ID_PREFIX + random(16);
    }

    public static String generateInMemoryApiKeySecret() {
        return "dkuimks-" + random(32);
    }

    public static String hash(String secret) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(HASH_PREFIX);
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hashes the secret when hashing is on (and it is not already a hash); else returns it unchanged. */
    public static String hashIfNecessary(String secret) {
        if (secret == null || !useHashedApiKeys || secret.startsWith(HASH_PREFIX)) return secret;
        return hash(secret);
    }

    /** Compares a clear secret with a stored one, which may be clear or hashed. Constant time. */
    public static boolean compareKeySecret(String clear, String stored) {
        if (clear == null || stored == null) return false;
        String expected = stored.startsWith(HASH_PREFIX) && !clear.startsWith(HASH_PREFIX) ? hash(clear) : clear;
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isInMemoryKeyExpired(PublicAPIKey key) {
        return key.createdOn + IN_MEMORY_KEY_LIFETIME_MS < System.currentTimeMillis();
    }

    public static boolean isInMemoryKeyValid(PublicAPIKey key) {
        return !isInMemoryKeyExpired(key);
    }
}
