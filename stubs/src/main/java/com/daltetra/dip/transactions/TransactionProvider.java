// Stand-in for the platform's config store: transactions over the files of a folder, each commit a git commit (JGit).
package com.daltetra.dip.transactions;

import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.utils.NativeCache;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.git.jgit.SingleRepositoryGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction.TransactionGitCommitPolicy;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.impl.ReadTransactionImpl;
import com.daltetra.dip.transactions.impl.RWTransactionImpl;
import com.daltetra.dip.transactions.impl.YOLOTransactionImpl;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.CRC32;

/**
 * Reads see the committed files. A read-write transaction stages its writes; on commit they are moved into
 * place under the commit lock (readers of this JVM wait, other processes are kept out by a file lock), then
 * committed to the git repository of the folder.
 */
public class TransactionProvider implements AutoCloseable {

    public static class TransactionProviderSettings {
        /** Read-write transactions of this JVM run one at a time, from begin to close. */
        protected final boolean useMainExclusiveLock;
        protected final boolean forceCacheV1;
        protected final boolean gitSupport;
        protected final FileContentCompressor compressor;
        protected final File largeFileTempDir;
        /** Threads that write the files of one commit. */
        protected int nbWriteThreads = 1;
        /** Read back each written file and compare its CRC32 before moving it into place. */
        protected boolean enableCRC32Check = false;
        /** How long beginWrite waits for the exclusive write lock. */
        protected long writeLockTimeoutMS = 300_000;

        public TransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1, boolean gitSupport,
                FileContentCompressor compressor, File largeFileTempDir) {
            this.useMainExclusiveLock = useMainExclusiveLock;
            this.forceCacheV1 = forceCacheV1;
            this.gitSupport = gitSupport;
            this.compressor = compressor == null ? FileContentCompressor.NOOP_COMPRESSOR : compressor;
            this.largeFileTempDir = largeFileTempDir;
        }

        public CommitQueuesManager buildCommitQueuesManager(File root) throws IOException {
            return new CommitQueuesManager(new CommitQueuesManager.GlobalCommitQueuesBehavior(new SingleRepositoryGitManager(root)));
        }

        public ICommitBehavior buildCommitBehavior() {
            return new ICommitBehavior() {
                @Override
                public void executeStartCommitTask() {
                }

                @Override
                public List<? extends CommitDef> getCommitList(File root, AuthCtx user, String message,
                        TransactionGitCommitPolicy policy, List<RelFile> changes) {
                    return Collections.singletonList(new CommitDef(new GitModel.GitAuthor(user), message, changes));
                }

                @Override
                public void executeEndCommitTask(AuthCtx user, String message) {
                }
            };
        }
    }

    /** Locks shared by every provider of this JVM on the same folder. */
    private static final class RootLocks {
        final ReentrantReadWriteLock commitLock = new ReentrantReadWriteLock(true);
        final Semaphore writerLock = new Semaphore(1, true);
    }

    private static final Map<String, RootLocks> ROOT_LOCKS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final File root;
    private final TransactionProviderSettings settings;
    private final RootLocks locks;
    private final CachedReadFS cache;
    private final DebugTransactionRegistry debugRegistry = new DebugTransactionRegistry();
    private final CommitQueuesManager commitQueues;
    private final ICommitBehavior commitBehavior;
    private final ExecutorService writers;
    private volatile boolean closed;

    public TransactionProvider(File root, TransactionProviderSettings settings) throws IOException {
        Files.createDirectories(root.toPath());
        this.root = root;
        this.settings = settings;
        this.locks = ROOT_LOCKS.computeIfAbsent(root.getCanonicalPath(), k -> new RootLocks());
        this.cache = NativeCache.build(root, settings.compressor);
        this.commitQueues = settings.gitSupport ? settings.buildCommitQueuesManager(root) : null;
        this.commitBehavior = settings.buildCommitBehavior();
        this.writers = settings.nbWriteThreads > 1 ? Executors.newFixedThreadPool(settings.nbWriteThreads, r -> {
            Thread t = new Thread(r, "config-writer");
            t.setDaemon(true);
            return t;
        }) : null;
    }

    public File getRoot() {
        return root;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("The transaction provider of " + root + " is closed");
    }

    public Transaction beginRead(IsolationLevel isolationLevel, String fakeStack) {
        checkOpen();
        long id = NEXT_ID.incrementAndGet();
        Transaction t = isolationLevel == IsolationLevel.YOLO
            ? new YOLOTransactionImpl(this, id)
            : new ReadTransactionImpl(this, id, locks.commitLock.readLock());
        debugRegistry.register(id, "READ " + isolationLevel, fakeStack);
        return t;
    }

    public RWTransaction beginWrite(AuthCtx user) {
        return beginWrite(user, true);
    }

    public RWTransaction beginWrite(AuthCtx user, boolean committable) {
        checkOpen();
        Semaphore writerLock = null;
        if (settings.useMainExclusiveLock) {
            try {
                if (!locks.writerLock.tryAcquire(settings.writeLockTimeoutMS, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("Timed out waiting for the config write lock of " + root
                        + "\n" + debugRegistry.getTransactionStateDump());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the config write lock", e);
            }
            writerLock = locks.writerLock;
        }
        long id = NEXT_ID.incrementAndGet();
        RWTransaction t = new RWTransactionImpl(this, id, locks.commitLock.readLock(), writerLock, user, committable);
        debugRegistry.register(id, committable ? "WRITE" : "WRITE (not committable)", null);
        return t;
    }

    /**
     * Publishes staged changes (null content = deletion): writes them next to their targets, moves them into
     * place, then records one or more git commits. Called by RWTransaction.commit.
     */
    public void publish(Map<RelFile, byte[]> changes, AuthCtx user, String message) throws IOException {
        checkOpen();
        if (changes.isEmpty()) return;
        List<RelFile> changed = new ArrayList<>(changes.keySet());
        locks.commitLock.writeLock().lock();
        try (FileChannel ch = new RandomAccessFile(new File(root, ".dku-commit.lock"), "rw").getChannel();
             FileLock ignored = ch.lock()) {
            writeAll(changes);
            for (RelFile f : changed) cache.invalidate(f);
            if (commitQueues != null) {
                gitCommit(user, message, changed);
            }
        } finally {
            locks.commitLock.writeLock().unlock();
        }
    }

    private void writeAll(Map<RelFile, byte[]> changes) throws IOException {
        if (writers == null || changes.size() < 2) {
            for (Map.Entry<RelFile, byte[]> e : changes.entrySet()) writeOne(e.getKey(), e.getValue());
            return;
        }
        List<Callable<Void>> tasks = new ArrayList<>();
        for (Map.Entry<RelFile, byte[]> e : changes.entrySet()) {
            tasks.add(() -> {
                writeOne(e.getKey(), e.getValue());
                return null;
            });
        }
        try {
            for (Future<Void> f : writers.invokeAll(tasks)) f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while writing config files", e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        }
    }

    private void writeOne(RelFile f, byte[] content) throws IOException {
        File target = f.resolve(root);
        if (content == null) {
            Files.deleteIfExists(target.toPath());
            return;
        }
        byte[] stored = settings.compressor.compress(content);
        NativeCache.writeAtomically(target, stored);
        if (settings.enableCRC32Check && crc(Files.readAllBytes(target.toPath())) != crc(stored)) {
            throw new IOException("CRC32 mismatch after writing " + target);
        }
    }

    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }

    private void gitCommit(AuthCtx user, String message, List<RelFile> changed) {
        // The files are already in place: a git failure is logged, it does not undo the commit.
        try {
            List<? extends CommitDef> defs = commitBehavior.getCommitList(root, user, message, TransactionGitCommitPolicy.COMMIT, changed);
            commitBehavior.executeStartCommitTask();
            for (CommitDef def : defs) {
                commitQueues.commit(def);
            }
            commitBehavior.executeEndCommitTask(user, message);
        } catch (IOException | RuntimeException e) {
            logger.error("Git commit of config changes failed: " + message, e);
        }
    }

    /** Records a commit of files already in place. */
    public void performDirectCommit(DSSCommitDef def) throws IOException {
        checkOpen();
        if (commitQueues == null) return;
        locks.commitLock.writeLock().lock();
        try {
            commitQueues.commit(def);
        } finally {
            locks.commitLock.writeLock().unlock();
        }
    }

    public void flushPendingCommits(String projectKey) throws IOException {
        if (commitQueues != null) commitQueues.flush(projectKey);
    }

    /** The git manager, or null without git support. */
    public IGitManager getGitManager() {
        return commitQueues == null ? null : commitQueues.getGitManager();
    }

    public DebugTransactionRegistry getDebugRegistry() {
        return debugRegistry;
    }

    public CachedReadFS getCache() {
        return cache;
    }

    public void clearCache() {
        cache.clear();
    }

    public void invalidateCache(RelFile file) {
        cache.invalidate(file);
    }

    public void registerMetrics(String prefix, MetricRegistry registry) {
        cache.registerMetrics(prefix, registry);
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (commitQueues != null) commitQueues.close();
        if (writers != null) writers.shutdown();
        cache.clear();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.transactions.provider");
}
