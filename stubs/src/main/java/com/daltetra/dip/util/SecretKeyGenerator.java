// Stand-in for the platform's random identifier / secret generator (SecureRandom, alphanumeric).
package com.daltetra.dip.util;

import java.security.SecureRandom;

public class SecretKeyGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    /** A random alphanumeric string of the given length. */
    public static String generate(int length) {
        char[] ret = new char[length];
        for (int i = 0; i < length; i++) ret[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        return new String(ret);
    }

    /** A 32-character secret (session tokens, keys). */
    public static String generate() {
        return generate(32);
    }

    /** A short 8-character identifier (temp names, transaction ids). */
    public static String generateSmall() {
        return generate(8);
    }
}
