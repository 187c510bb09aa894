package com.daltetra.gh.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A config write made in a read-write transaction is seen by other readers only once committed. */
class ConfigTransactionVisibilityTest {
    @TempDir
    static Path dipHome;

    public static class Item {
        public String value;

        public Item() {
        }

        Item(String value) {
            this.value = value;
        }
    }

    /**
     * Static, so the property is set before any transaction service is built.
     */
    @BeforeAll
    static void setDipHome() {
        // Temp files of the config store go under DIP_HOME.
        System.setProperty("DIP_HOME", dipHome.toString());
    }

    @Test
    void writeIsVisibleToOthersOnlyAfterCommit(@TempDir Path configDir) throws Exception {
        RelFile f = RelFile.global("item.json");
        // One thread for every read, never the test thread that holds the write transaction.
        ExecutorService otherThread = Executors.newSingleThreadExecutor();
        try (DKUTransactionService ts = new DKUTransactionService(configDir.toFile(), false)) {
            // Transactions are attached to their thread, so the "other reader" runs on its own thread.
            Callable<String> readOther = () -> {
                try (Transaction t = ts.beginRead(IsolationLevel.READ_COMMITTED, null)) {
                    // Before the first commit this reader sees no file, so null is returned rather
                    // than read.
                    return t.isFile(f) ? t.readObject(f, Item.class).value : null;
                }
            };

            try (RWTransaction rw = ts.beginWriteAsDSS(true)) {
                rw.writeObject(f, new Item("v1"));
                assertEquals("v1", rw.readObject(f, Item.class).value, "a transaction reads its own writes");
                assertNull(otherThread.submit(readOther).get(), "uncommitted write must not be visible");
                // Its path under configDir is where a commit puts the file.
                assertFalse(f.resolve(configDir.toFile()).exists(), "uncommitted write must not be on disk");

                rw.commit("Set item to v1");
                assertEquals("v1", otherThread.submit(readOther).get(), "committed write must be visible");
            }

            try (RWTransaction rw = ts.beginWriteAsDSS(true)) {
                rw.writeObject(f, new Item("v2"));
                // closed without commit: dropped
            }
            assertEquals("v1", otherThread.submit(readOther).get(), "a write closed without commit is dropped");
        } finally {
            // In finally, so a failed assertion does not leave the reader thread running.
            otherThread.shutdownNow();
        }

        // The config folder is a git repository; the dropped v2 write added no commit, so the last
        // one is still v1's.
        try (Git git = Git.open(configDir.toFile())) {
            RevCommit last = git.log().setMaxCount(1).call().iterator().next();
            assertEquals("Set item to v1", last.getFullMessage());
            assertEquals("no:auth", last.getAuthorIdent().getName());
        }
    }
}
