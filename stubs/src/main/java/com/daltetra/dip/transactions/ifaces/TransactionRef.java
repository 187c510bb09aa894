// Stand-in for the platform's read access to the config store within a transaction.
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

public interface TransactionRef {
    boolean exists(RelFile f);

    boolean isFile(RelFile f);

    /** Milliseconds since the epoch, 0 if the file does not exist. */
    long getLastModified(RelFile f);

    byte[] readBytes(RelFile f) throws IOException;

    /** Reads a JSON file into a fresh object; fails if the file is missing. */
    <T> T readObject(RelFile f, Class<T> clazz) throws IOException;

    default <T> T readObject(String path, Class<T> clazz) throws IOException {
        return readObject(RelFile.fromPath(path), clazz);
    }

    /** Like readObject, but the object may be shared with other readers: do not modify it. */
    <T> T readObjectUnsafe(RelFile f, Class<T> clazz) throws IOException;

    /** Like readObject, but a missing file gives a new object built with the no-arg constructor. */
    default <T> T readObjectDefault(RelFile f, Class<T> clazz) throws IOException {
        if (isFile(f)) {
            return readObject(f, clazz);
        }
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot build a default " + clazz.getName(), e);
        }
    }
}
