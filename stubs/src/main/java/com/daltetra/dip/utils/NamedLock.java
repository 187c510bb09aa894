// Stand-in for the platform's process-wide locks by name (reentrant), with a dump of the held ones.
package com.daltetra.dip.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class NamedLock {
    public static class LockInfo {
        public boolean isLocked;
        public Thread owner;
    }

    private static class Entry extends ReentrantLock {
        private static final long serialVersionUID = 1L;
        int users;

        Thread owner() {
            return getOwner();
        }
    }

    private static final Map<String, Entry> locks = new HashMap<>();

    /** Blocks until the lock of that name is held by this thread; close() releases it. */
    public static AutoCloseableLock acquire(String name) {
        Entry e;
        synchronized (locks) {
            e = locks.computeIfAbsent(name, n -> new Entry());
            e.users++;
        }
        try {
            e.lock();
        } catch (RuntimeException | Error t) {
            release(name, e, false);
            throw t;
        }
        return () -> release(name, e, true);
    }

    private static void release(String name, Entry e, boolean unlock) {
        synchronized (locks) {
            if (unlock) e.unlock();
            if (--e.users == 0) locks.remove(name);
        }
    }

    /** The locks currently in use (held or waited for), by name. */
    public static Map<String, LockInfo> dumpAcquiredLocksInfo() {
        Map<String, LockInfo> ret = new TreeMap<>();
        synchronized (locks) {
            for (Map.Entry<String, Entry> me : locks.entrySet()) {
                LockInfo info = new LockInfo();
                info.isLocked = me.getValue().isLocked();
                info.owner = me.getValue().owner();
                ret.put(me.getKey(), info);
            }
        }
        return ret;
    }
}
