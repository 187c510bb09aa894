// Stand-in for the platform's AES key provider: the key lives in config/configkey.json (written by generate-crypto-key).
package com.daltetra.dip.security;

import com.daltetra.dip.transactions.fs.RelFile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigFileSymmetricKeyBasedPasswordEncryptionProvider {
    public static final String CONFIG_KEY_FILE_NAME = "configkey.json";
    public static final RelFile DEFAULT_CONFIG_KEY_FILE = RelFile.global(CONFIG_KEY_FILE_NAME);
    /** Prefix of encrypted values: "e:AES:" + base64(iv || ciphertext+tag). */
    public static final String ENCRYPTED_PREFIX = "e:AES:";

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** JSON form of config/configkey.json. */
    public static class KeyFile {
        public String algorithm = "AES";
        public String key;
    }

    private SecretKey key;

    public ConfigFileSymmetricKeyBasedPasswordEncryptionProvider() {
        reload();
    }

    public static File getDefaultKeyFile() {
        String home = System.getProperty("DIP_HOME");
        if (home == null) home = System.getenv("DIP_HOME");
        if (home == null) throw new IllegalStateException("DIP_HOME is not set");
        return new File(new File(home, "config"), CONFIG_KEY_FILE_NAME);
    }

    /** Creates a new random 256-bit AES key in config/configkey.json. Refuses to replace an existing key. */
    public static void generateDefaultKey() throws IOException {
        File f = getDefaultKeyFile();
        if (f.exists()) {
            throw new IOException("Crypto key file already exists: " + f);
        }
        try {
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(256, RANDOM);
            KeyFile kf = new KeyFile();
            kf.key = Base64.getEncoder().encodeToString(kg.generateKey().getEncoded());
            Files.createDirectories(f.getParentFile().toPath());
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Files.write(f.toPath(), gson.toJson(kf).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to generate crypto key", e);
        }
    }

    /** (Re)reads the key file; without one, encryption is unavailable and decryption of encrypted values fails. */
    public synchronized void reload() {
        key = null;
        File f;
        try {
            f = getDefaultKeyFile();
        } catch (IllegalStateException e) {
            return;
        }
        if (!f.isFile()) return;
        try {
            KeyFile kf = new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), KeyFile.class);
            if (kf != null && kf.key != null) {
                key = new SecretKeySpec(Base64.getDecoder().decode(kf.key), "AES");
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Failed to read crypto key file " + f, e);
        }
    }

    public synchronized boolean hasKey() {
        return key != null;
    }

    public boolean isEncrypted(String value) {
        return value != null && value.startsWith(ENCRYPTED_PREFIX);
    }

    public synchronized String encrypt(String clear) {
        if (clear == null) return null;
        if (key == null) throw new IllegalStateException("No crypto key available (run generate-crypto-key)");
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] ct = c.doFinal(clear.getBytes(StandardCharsets.UTF_8));
            ByteBuffer bb = ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct);
            return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(bb.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public synchronized String decrypt(String value) {
        if (!isEncrypted(value)) throw new IllegalArgumentException("Value is not encrypted");
        if (key == null) throw new IllegalStateException("No crypto key available to decrypt the value");
        try {
            byte[] all = Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length()));
            if (all.length <= IV_LENGTH) throw new IllegalArgumentException("Malformed encrypted value");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
            byte[] clear = c.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(clear, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed (wrong crypto key?)", e);
        }
    }
}
