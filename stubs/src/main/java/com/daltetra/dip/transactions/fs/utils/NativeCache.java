// Stand-in for the platform's file cache: reads files under a root, keeps their content while size and mtime are unchanged.
package com.daltetra.dip.transactions.fs.utils;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeCache {
    private NativeCache() {
    }

    /** A cached view that also writes (directly, without transaction). */
    public interface CachedReadWriteFS extends CachedReadFS {
        void writeObject(RelFile f, Object o) throws IOException;

        void writeBytes(RelFile f, byte[] data) throws IOException;

        void deleteFile(RelFile f) throws IOException;
    }

    public static CachedReadWriteFS build(File root) {
        return new Impl(root, FileContentCompressor.NOOP_COMPRESSOR);
    }

    public static CachedReadWriteFS build(File root, FileContentCompressor compressor) {
        return new Impl(root, compressor);
    }

    /** Serializes an object the way the config store writes it. */
    public static byte[] toBytes(Object o) {
        return JSON.forFile(o).getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T fromBytes(byte[] data, Class<T> clazz) {
        return JSON.parse(new String(data, StandardCharsets.UTF_8), clazz);
    }

    /** Writes to a temporary sibling, then moves it over the target so that readers never see half a file. */
    public static void writeAtomically(File target, byte[] data) throws IOException {
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create folder " + dir);
        }
        File tmp = File.createTempFile("." + target.getName() + ".", ".tmp", dir);
        try {
            Files.write(tmp.toPath(), data);
            try {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    private static final class Entry {
        final long lastModified;
        final long length;
        final byte[] data;
        volatile Object parsed;

        Entry(long lastModified, long length, byte[] data) {
            this.lastModified = lastModified;
            this.length = length;
            this.data = data;
        }
    }

    private static final class Impl implements CachedReadWriteFS {
        private final File root;
        private final FileContentCompressor compressor;
        private final Map<RelFile, Entry> entries = new ConcurrentHashMap<>();
        private final AtomicLong hits = new AtomicLong();
        private final AtomicLong misses = new AtomicLong();

        Impl(File root, FileContentCompressor compressor) {
            this.root = root;
            this.compressor = compressor;
        }

        private Entry load(RelFile f) throws IOException {
            File file = f.resolve(root);
            long lm = file.lastModified();
            long len = file.length();
            if (!file.isFile()) {
                entries.remove(f);
                throw new FileNotFoundException("Config file not found: " + f);
            }
            Entry e = entries.get(f);
            if (e != null && e.lastModified == lm && e.length == len) {
                hits.incrementAndGet();
                return e;
            }
            misses.incrementAndGet();
            byte[] data = compressor.decompress(Files.readAllBytes(file.toPath()));
            e = new Entry(lm, len, data);
            entries.put(f, e);
            return e;
        }

        @Override
        public boolean exists(RelFile f) {
            return f.resolve(root).exists();
        }

        @Override
        public boolean isFile(RelFile f) {
            return f.resolve(root).isFile();
        }

        @Override
        public long getLastModified(RelFile f) {
            return f.resolve(root).lastModified();
        }

        @Override
        public byte[] readBytes(RelFile f) throws IOException {
            return load(f).data.clone();
        }

        @Override
        public <T> T readObject(RelFile f, Class<T> clazz) throws IOException {
            return fromBytes(load(f).data, clazz);
        }

        @Override
        public <T> T readObjectUnsafe(RelFile f, Class<T> clazz) throws IOException {
            Entry e = load(f);
            Object p = e.parsed;
            if (!clazz.isInstance(p)) {
                p = fromBytes(e.data, clazz);
                e.parsed = p;
            }
            return clazz.cast(p);
        }

        @Override
        public void writeObject(RelFile f, Object o) throws IOException {
            writeBytes(f, toBytes(o));
        }

        @Override
        public synchronized void writeBytes(RelFile f, byte[] data) throws IOException {
            entries.remove(f);
            writeAtomically(f.resolve(root), compressor.compress(data));
        }

        @Override
        public synchronized void deleteFile(RelFile f) throws IOException {
            entries.remove(f);
            Files.deleteIfExists(f.resolve(root).toPath());
        }

        @Override
        public void invalidate(RelFile f) {
            entries.remove(f);
        }

        @Override
        public void clear() {
            entries.clear();
        }

        @Override
        public void registerMetrics(String prefix, MetricRegistry registry) {
            register(registry, MetricRegistry.name(prefix, "hits"), hits::get);
            register(registry, MetricRegistry.name(prefix, "misses"), misses::get);
            register(registry, MetricRegistry.name(prefix, "entries"), () -> (long) entries.size());
        }

        private static void register(MetricRegistry registry, String name, Gauge<Long> gauge) {
            registry.remove(name);
            registry.register(name, gauge);
        }

        @Override
        public void inspectionData(Writer w) throws IOException {
            w.write("root=" + root + " entries=" + entries.size() + " hits=" + hits.get() + " misses=" + misses.get() + "\n");
            Map<String, Entry> sorted = new TreeMap<>();
            entries.forEach((k, v) -> sorted.put(k.getPath(), v));
            for (Map.Entry<String, Entry> e : sorted.entrySet()) {
                w.write(e.getKey() + " size=" + e.getValue().data.length + " lastModified=" + e.getValue().lastModified + "\n");
            }
        }

        @Override
        public String fullDumpItem(String path) {
            Entry e = entries.get(RelFile.fromPath(path));
            if (e == null) return "Not in cache: " + path;
            return "lastModified=" + e.lastModified + " size=" + e.data.length + "\n" + new String(e.data, StandardCharsets.UTF_8);
        }
    }
}
