// Stand-in for the platform's hashing helper for stored secrets (API keys).
package com.daltetra.dip.util;

public class HashUtils {
    /**
     * The stored form of a key secret: "sha256:" + hex digest, the format ApiKeyUtils compares
     * against (ApiKeyUtils.hash).
     */
    public static String sha256WithSalt(String key) {
        return ApiKeyUtils.hash(key);
    }
}
