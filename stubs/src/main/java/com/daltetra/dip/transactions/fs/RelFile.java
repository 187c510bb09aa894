// Stand-in for the platform's config-store relative path: a normalized '/'-separated path under the config root.
package com.daltetra.dip.transactions.fs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class RelFile {
    private final String path;

    public RelFile(String... parts) {
        this.path = normalize(String.join("/", parts));
    }

    public RelFile(RelFile parent, String... parts) {
        this.path = normalize(parent.path + "/" + String.join("/", parts));
    }

    /** A file of the global (not per-project) configuration, e.g. "users.json". */
    public static RelFile global(String path) {
        return new RelFile(path);
    }

    public static RelFile fromPath(String path) {
        return new RelFile(path);
    }

    public String getPath() {
        return path;
    }

    public File resolve(File root) {
        return path.isEmpty() ? root : new File(root, path);
    }

    /** Drops empty and "." segments and rejects "..", so that a RelFile never leaves its root. */
    private static String normalize(String raw) {
        List<String> out = new ArrayList<>();
        for (String seg : raw.replace('\\', '/').split("/")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) throw new IllegalArgumentException("Path must stay inside the config folder: " + raw);
            out.add(seg);
        }
        return String.join("/", out);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RelFile && ((RelFile) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
