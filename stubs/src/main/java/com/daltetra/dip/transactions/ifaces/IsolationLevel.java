// Stand-in for the platform's read isolation levels of config transactions.
package com.daltetra.dip.transactions.ifaces;

public enum IsolationLevel {
    /** Each read sees the last committed state of the file; reads wait while a commit moves files into place. */
    READ_COMMITTED,
    /** Reads the files as they are on disk, without waiting for commits in progress. */
    YOLO
}
