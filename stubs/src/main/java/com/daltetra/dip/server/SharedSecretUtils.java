// Stand-in for the platform's shared secret between the server and its local helper processes, kept in a file under DIP_HOME.
package com.daltetra.dip.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * The secret lives in $DIP_HOME/run/shared-secret.txt (readable by the owner only). Local processes
 * send it as the X-DKU-IPythonSharedSecret header.
 */
public class SharedSecretUtils {
    private static String cached;

    public static File getSharedSecretFile() {
        String home = System.getProperty("DIP_HOME", System.getenv("DIP_HOME"));
        if (home == null) {
            throw new IllegalStateException("DIP_HOME is not set");
        }
        return new File(new File(home, "run"), "shared-secret.txt");
    }

    /**
     * Returns the shared secret. If there is none yet, creates one when createIfMissing, else
     * returns null.
     */
    public static synchronized String getSharedSecret(boolean createIfMissing) {
        if (cached != null) {
            return cached;
        }
        File f = getSharedSecretFile();
        try {
            if (f.isFile()) {
                String s = Files.readString(f.toPath(), StandardCharsets.UTF_8).trim();
                if (!s.isEmpty()) {
                    cached = s;
                    return s;
                }
            }
            if (!createIfMissing) {
                return null;
            }
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            String secret = HexFormat.of().formatHex(bytes);
            Files.createDirectories(f.getParentFile().toPath());
            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
            Files.deleteIfExists(tmp.toPath());
            Files.createFile(tmp.toPath());
            try {
                Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException e) {
                tmp.setReadable(false, false);
                tmp.setReadable(true, true);
            }
            Files.writeString(tmp.toPath(), secret, StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            cached = secret;
            return secret;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read or create the shared secret in " + f, e);
        }
    }
}
