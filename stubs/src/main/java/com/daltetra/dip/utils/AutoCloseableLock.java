// Stand-in for the platform's held-lock handle: releases the lock when closed (try-with-resources).
package com.daltetra.dip.utils;

public interface AutoCloseableLock extends AutoCloseable {
    @Override
    void close();
}
