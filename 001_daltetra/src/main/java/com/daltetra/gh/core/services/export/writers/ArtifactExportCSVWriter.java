/*
 * Builds artifact export rows as CSV text in memory and exposes that text as a UTF-8 stream. The
 * constructor writes the fixed four-column header, each writeRow adds one record, and getStream
 * reads whatever has been printed so far, so all rows should be written before the stream is
 * taken.
 */
package com.daltetra.gh.core.services.export.writers;

import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.gh.core.services.export.ArtifactExportRow;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class ArtifactExportCSVWriter implements IArtifactExportWriter {
    /**
     * Argument order is attachments, workflow, stepDefinitions, mainView, fields, so CSV exports
     * include only the workflow and field sections.
     */
    private static final ArtifactExportWriterConfiguration CSV_CONFIG =
            new ArtifactExportWriterConfiguration(false, true, false, false, true);

    protected final StringWriter writer = new StringWriter();
    protected final CSVPrinter printer;

    public ArtifactExportCSVWriter() throws IOException {
        printer = new CSVPrinter(writer, CSVFormat.DEFAULT);
        // Print CSV headers in constructor so they are present even with no data rows
        printer.printRecord("Type", "ID", "Label", "Value");
    }

    @Override
    public ArtifactExportWriterConfiguration getConfig() {
        return CSV_CONFIG;
    }

    @Override
    public void writeRow(ArtifactExportRow exportRow) {
        // If the value list contains several elements, concat them
        String value;
        // Several values become one bracketed cell, e.g. values a and b give "[a, b]"; a single
        // value is written bare, and the list must hold at least one value or get(0) throws.
        if (exportRow.values.size() > 1) {
            value = "[" + String.join(", ", exportRow.values) + "]";
        } else {
            value = exportRow.values.get(0);
        }

        try {
            printer.printRecord(Arrays.asList(
                    exportRow.type,
                    exportRow.id,
                    exportRow.label,
                    value
            ));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getStream() {
        return IOUtils.toInputStream(writer.getBuffer(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        writer.close();
        printer.close();
    }
}
