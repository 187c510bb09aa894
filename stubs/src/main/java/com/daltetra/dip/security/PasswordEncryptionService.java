// Stand-in for the platform's reversible encryption of stored secrets (passwords, keys in settings files).
package com.daltetra.dip.security;

public interface PasswordEncryptionService {
    /** Encrypts a clear value; the result is recognised by decryptIfEncrypted. */
    String encrypt(String clear);

    /** Decrypts a value produced by encrypt; any other value (plain text, null) is returned as is. */
    String decryptIfEncrypted(String value);

    boolean isEncrypted(String value);
}
