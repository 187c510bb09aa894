// Stand-in for the platform's read transaction: reads the committed config files through the provider's cache.
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

public class ReadTransactionImpl implements Transaction {
    protected final TransactionProvider provider;
    private final long id;
    private final Lock readLock;
    private volatile boolean closed;

    /** readLock is taken around each read so that no commit is half-visible; null reads without waiting. */
    public ReadTransactionImpl(TransactionProvider provider, long id, Lock readLock) {
        this.provider = provider;
        this.id = id;
        this.readLock = readLock;
    }

    @Override
    public long getId() {
        return id;
    }

    protected void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Transaction " + id + " is closed");
        }
    }

    private interface Read<T> {
        T run(CachedReadFS fs) throws IOException;
    }

    private <T> T committed(Read<T> r) throws IOException {
        checkOpen();
        if (readLock != null) readLock.lock();
        try {
            return r.run(provider.getCache());
        } finally {
            if (readLock != null) readLock.unlock();
        }
    }

    private <T> T committedNoIO(Read<T> r) {
        try {
            return committed(r);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean exists(RelFile f) {
        return committedNoIO(fs -> fs.exists(f));
    }

    @Override
    public boolean isFile(RelFile f) {
        return committedNoIO(fs -> fs.isFile(f));
    }

    @Override
    public long getLastModified(RelFile f) {
        return committedNoIO(fs -> fs.getLastModified(f));
    }

    @Override
    public byte[] readBytes(RelFile f) throws IOException {
        return committed(fs -> fs.readBytes(f));
    }

    @Override
    public <T> T readObject(RelFile f, Class<T> clazz) throws IOException {
        return committed(fs -> fs.readObject(f, clazz));
    }

    @Override
    public <T> T readObjectUnsafe(RelFile f, Class<T> clazz) throws IOException {
        return committed(fs -> fs.readObjectUnsafe(f, clazz));
    }

    protected void onClose() {
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            onClose();
        } finally {
            TransactionContext.detach(this);
            provider.getDebugRegistry().unregister(id);
        }
    }
}
