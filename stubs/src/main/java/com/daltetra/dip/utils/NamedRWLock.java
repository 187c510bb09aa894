// Stand-in for the platform's process-wide read/write locks by name, with a dump of the ones in use.
package com.daltetra.dip.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NamedRWLock {
    public static class RWLockInfo {
        /** Thread holding the write lock, or null. */
        public Thread owner;
        public int readLockCount;
        public int queueLength;
    }

    private static class Entry extends ReentrantReadWriteLock {
        private static final long serialVersionUID = 1L;
        int users;

        Thread owner() {
            return getOwner();
        }
    }

    private static final Map<String, Entry> locks = new HashMap<>();

    public static AutoCloseableLock acquireRead(String name) {
        return acquire(name, false);
    }

    public static AutoCloseableLock acquireWrite(String name) {
        return acquire(name, true);
    }

    private static AutoCloseableLock acquire(String name, boolean write) {
        Entry e;
        synchronized (locks) {
            e = locks.computeIfAbsent(name, n -> new Entry());
            e.users++;
        }
        Lock l = write ? e.writeLock() : e.readLock();
        try {
            l.lock();
        } catch (RuntimeException | Error t) {
            release(name, e, null);
            throw t;
        }
        return () -> release(name, e, l);
    }

    private static void release(String name, Entry e, Lock l) {
        synchronized (locks) {
            if (l != null) l.unlock();
            if (--e.users == 0) locks.remove(name);
        }
    }

    public static Map<String, RWLockInfo> dumpAcquiredLocksInfo() {
        Map<String, RWLockInfo> ret = new TreeMap<>();
        synchronized (locks) {
            for (Map.Entry<String, Entry> me : locks.entrySet()) {
                RWLockInfo info = new RWLockInfo();
                info.owner = me.getValue().owner();
                info.readLockCount = me.getValue().getReadLockCount();
                info.queueLength = me.getValue().getQueueLength();
                ret.put(me.getKey(), info);
            }
        }
        return ret;
    }
}
