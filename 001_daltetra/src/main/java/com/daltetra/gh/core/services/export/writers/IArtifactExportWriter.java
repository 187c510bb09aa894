package com.daltetra.gh.core.services.export.writers;

import com.daltetra.gh.core.services.export.ArtifactExportRow;

import java.io.Closeable;
import java.io.InputStream;
import java.util.List;

/**
 * Interface for classes writing artifact data to a specific writer (e.g. CSV format)
 */
public interface IArtifactExportWriter extends Closeable {

    /**
     * Define which sections of the artifact should be exported to this type of file
     */
    ArtifactExportWriterConfiguration getConfig();

    /**
     * Write the header of a section, without subtitle
     * @param title the title of the section
     */
    default void writeSectionHeader(String title) {
        // A null subtitle means the section has only a title; implementations must accept null.
        writeSectionHeader(title, null);
    }

    /**
     * Does nothing by default, so writers such as CSV get no section headers.
     */
    default void writeSectionHeader(String title, String subtitle) {
    }

    /**
     * Does nothing by default; only writers that override it show attachments.
     */
    default void writeAttachments(String attachmentType, List<String> attachmentValues) {
    }

    /**
     * Write one row of data in the export table
     */
    void writeRow(ArtifactExportRow exportRow);

    /**
     * Get a readable stream with the export data of this writer
     */
    InputStream getStream();
}
