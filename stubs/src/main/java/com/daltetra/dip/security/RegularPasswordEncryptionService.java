// Stand-in for the platform's default PasswordEncryptionService: AES with the key from config/configkey.json.
package com.daltetra.dip.security;

public class RegularPasswordEncryptionService implements PasswordEncryptionService {
    private ConfigFileSymmetricKeyBasedPasswordEncryptionProvider provider = new ConfigFileSymmetricKeyBasedPasswordEncryptionProvider();

    /** Reloads the key, e.g. after generate-crypto-key wrote a new one. */
    public void reinit() {
        provider = new ConfigFileSymmetricKeyBasedPasswordEncryptionProvider();
    }

    @Override
    public String encrypt(String clear) {
        return provider.encrypt(clear);
    }

    @Override
    public String decryptIfEncrypted(String value) {
        return provider.isEncrypted(value) ? provider.decrypt(value) : value;
    }

    @Override
    public boolean isEncrypted(String value) {
        return provider.isEncrypted(value);
    }
}
