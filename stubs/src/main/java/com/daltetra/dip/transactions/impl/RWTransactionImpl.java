// Stand-in for the platform's read-write transaction: stages writes in memory, publishes them on commit.
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.NativeCache;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;

public class RWTransactionImpl extends ReadTransactionImpl implements RWTransaction, UserEditable {
    /** Staged changes in write order: content, or null for a deletion. */
    private final Map<RelFile, byte[]> staged = new LinkedHashMap<>();
    private final Map<RelFile, Long> stagedAt = new LinkedHashMap<>();
    private final boolean committable;
    private final Semaphore writerLock;
    private AuthCtx user;

    /** writerLock (may be null) was acquired for this transaction and is released on close, so that read-write transactions run one at a time. */
    public RWTransactionImpl(TransactionProvider provider, long id, Lock readLock, Semaphore writerLock, AuthCtx user, boolean committable) {
        super(provider, id, readLock);
        this.writerLock = writerLock;
        this.user = user;
        this.committable = committable;
    }

    @Override
    public void setUser(AuthCtx user) {
        this.user = user;
    }

    @Override
    public AuthCtx getUser() {
        return user;
    }

    @Override
    public boolean isCommittable() {
        return committable;
    }

    @Override
    public synchronized boolean exists(RelFile f) {
        return staged.containsKey(f) ? staged.get(f) != null : super.exists(f);
    }

    @Override
    public synchronized boolean isFile(RelFile f) {
        return staged.containsKey(f) ? staged.get(f) != null : super.isFile(f);
    }

    @Override
    public synchronized long getLastModified(RelFile f) {
        if (staged.containsKey(f)) {
            return staged.get(f) == null ? 0L : stagedAt.get(f);
        }
        return super.getLastModified(f);
    }

    private byte[] stagedBytes(RelFile f) throws IOException {
        byte[] b = staged.get(f);
        if (b == null) throw new FileNotFoundException("Config file deleted in this transaction: " + f);
        return b;
    }

    @Override
    public synchronized byte[] readBytes(RelFile f) throws IOException {
        return staged.containsKey(f) ? stagedBytes(f).clone() : super.readBytes(f);
    }

    @Override
    public synchronized <T> T readObject(RelFile f, Class<T> clazz) throws IOException {
        return staged.containsKey(f) ? NativeCache.fromBytes(stagedBytes(f), clazz) : super.readObject(f, clazz);
    }

    @Override
    public <T> T readObjectUnsafe(RelFile f, Class<T> clazz) throws IOException {
        return readObject(f, clazz);
    }

    @Override
    public void writeObject(RelFile f, Object o) throws IOException {
        writeBytes(f, NativeCache.toBytes(o));
    }

    @Override
    public synchronized void writeBytes(RelFile f, byte[] data) {
        checkOpen();
        staged.put(f, data.clone());
        stagedAt.put(f, System.currentTimeMillis());
    }

    @Override
    public synchronized void deleteFile(RelFile f) {
        checkOpen();
        staged.put(f, null);
        stagedAt.put(f, System.currentTimeMillis());
    }

    @Override
    public synchronized void commit(String message) throws IOException {
        checkOpen();
        if (!committable) {
            throw new IllegalStateException("Transaction " + getId() + " is not committable");
        }
        provider.publish(staged, user, message);
        staged.clear();
        stagedAt.clear();
    }

    @Override
    protected synchronized void onClose() {
        staged.clear();
        stagedAt.clear();
        if (writerLock != null) writerLock.release();
    }
}
