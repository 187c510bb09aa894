// Stand-in for the platform's write access to the config store within a read-write transaction.
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

/** Writes are staged: the transaction sees them at once, others only after commit. */
public interface RWTransactionRef extends TransactionRef {
    void writeObject(RelFile f, Object o) throws IOException;

    default void writeObject(String path, Object o) throws IOException {
        writeObject(RelFile.fromPath(path), o);
    }

    void writeBytes(RelFile f, byte[] data) throws IOException;

    void deleteFile(RelFile f) throws IOException;
}
