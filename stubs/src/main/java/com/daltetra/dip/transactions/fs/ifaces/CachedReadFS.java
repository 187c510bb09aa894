// Stand-in for the platform's cached read view of the committed config files.
package com.daltetra.dip.transactions.fs.ifaces;

import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;
import java.io.Writer;

public interface CachedReadFS {
    boolean exists(RelFile f);

    boolean isFile(RelFile f);

    /** Milliseconds since the epoch, 0 if the file does not exist. */
    long getLastModified(RelFile f);

    byte[] readBytes(RelFile f) throws IOException;

    /** A fresh object the caller may modify. */
    <T> T readObject(RelFile f, Class<T> clazz) throws IOException;

    /** May return an instance shared with other readers: do not modify it. */
    <T> T readObjectUnsafe(RelFile f, Class<T> clazz) throws IOException;

    void invalidate(RelFile f);

    void clear();

    void registerMetrics(String prefix, MetricRegistry registry);

    void inspectionData(Writer w) throws IOException;

    String fullDumpItem(String path);
}
