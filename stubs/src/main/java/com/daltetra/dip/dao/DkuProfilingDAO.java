// Stand-in for the platform's profiler settings store: config/profiling.json, read and written in the current config transaction.
package com.daltetra.dip.dao;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

public class DkuProfilingDAO<T extends DkuProfilingDAO.DkuProfilerSettings> {
    public static class DkuProfilerSettings {
        /** Whether calls are profiled. */
        public boolean enabled = false;
    }

    private static final RelFile settingsFile = RelFile.global("profiling.json");
    private final Class<T> settingsClass;

    public DkuProfilingDAO(Class<T> settingsClass) {
        this.settingsClass = settingsClass;
    }

    /** Needs a transaction attached to the thread; defaults when the file is absent. */
    public T getSettings() throws IOException {
        return TransactionContext.retrieveRead().readObjectDefault(settingsFile, settingsClass);
    }

    /** Needs a read-write transaction attached to the thread; visible to others once it commits. */
    public void saveSettings(T settings) throws IOException {
        TransactionContext.retrieveWrite().writeObject(settingsFile, settings);
    }
}
