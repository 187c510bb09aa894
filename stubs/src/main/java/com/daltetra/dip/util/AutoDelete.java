// Stand-in for the platform's temporary file/folder handle that deletes its target when closed.
package com.daltetra.dip.util;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class AutoDelete implements AutoCloseable {
    private final File file;

    public AutoDelete(File file) {
        this.file = file;
    }

    public File get() {
        return file;
    }

    public File getFile() {
        return file;
    }

    /** Deletes the file or folder (recursively); failures are ignored. */
    @Override
    public void close() {
        FileUtils.deleteQuietly(file);
    }
}
