package com.daltetra.gh.core.services.export.writers;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * A CSV writer for custom page data export. Does not provide additional features than a standard CSV writer.
 * Its interface differs from {@link ArtifactExportCSVWriter} because it does not have the same dataset structure.
 */
public class CustomPageExportWriter implements Closeable {

    /**
     * All output stays in memory; no header row is written, so callers print headers through
     * writeRow.
     */
    private final StringWriter writer;
    private final CSVPrinter printer;

    public CustomPageExportWriter() throws IOException {
        writer = new StringWriter();
        printer = new CSVPrinter(writer, CSVFormat.DEFAULT);
    }

    public InputStream getStream() {
        return IOUtils.toInputStream(writer.getBuffer(), StandardCharsets.UTF_8);
    }

    public void writeRow(List<String> values) {
        try {
            // Each list becomes one record; a null element is written as an empty field by the
            // default CSV format.
            printer.printRecord(values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the StringWriter has no effect, so the printer can still flush into it
        // afterwards.
        writer.close();
        printer.close();
    }
}
