/*
 * Builds a CSV export in memory, one record per exported field, with a header written as soon as
 * the writer is created. Each row's value list is flattened to a single cell. getStream returns
 * the text written so far, encoded as UTF-8, so it should be called after all rows are written.
 */
package com.daltetra.gh.core.services.export.writers;

import org.apache.commons.io.IOUtils;
import com.daltetra.gh.core.services.export.ArtifactExportRow;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springframework.util.CollectionUtils;

public class ArtifactExportCSVWriter implements IArtifactExportWriter {
    private final static ArtifactExportWriterConfiguration CSV_CONFIG = new ArtifactExportWriterConfiguration(false, true, false, false, true);
    protected final StringWriter writer;
    protected final CSVPrinter printer;

    public ArtifactExportCSVWriter() throws IOException {
        this.writer = new StringWriter();
        this.printer = new CSVPrinter(writer, CSVFormat.DEFAULT);

        // Column order here must match the order of the record built in writeRow.
        printer.printRecord("Type", "ID", "Label", "Value");
    }

    @Override
    public ArtifactExportWriterConfiguration getConfig() {
        return CSV_CONFIG;
    }

    @Override
    public void writeRow(ArtifactExportRow exportRow) {
        // Cell rules: null or empty values give an empty cell, one value is written as is, and
        // several are bracketed, e.g. ["a", "b"] becomes "[a, b]".
        String value;
        if(CollectionUtils.isEmpty(exportRow.values)) {
            value = "";
        } else if (exportRow.values.size() == 1) {
            value = exportRow.values.get(0);
        } else {
            value = "[" + String.join(", ", exportRow.values) + "]";
        }
        try {
            printer.printRecord(Arrays.asList(exportRow.type, exportRow.id, exportRow.label, value));
        } catch (IOException e) {
            // Write failures are rethrown unchecked because writeRow declares no checked
            // exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getStream() {
        // The stream is made from the current buffer contents, so rows written after this call are
        // not included.
        return IOUtils.toInputStream(writer.getBuffer(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        writer.close();
        printer.close();
    }
}
