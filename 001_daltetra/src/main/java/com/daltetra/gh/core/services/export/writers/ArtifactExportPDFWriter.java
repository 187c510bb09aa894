package com.daltetra.gh.core.services.export.writers;

import be.quodlibet.boxable.BaseTable;
import be.quodlibet.boxable.Cell;
import be.quodlibet.boxable.HorizontalAlignment;
import be.quodlibet.boxable.Row;
import be.quodlibet.boxable.VerticalAlignment;
import be.quodlibet.boxable.line.LineStyle;

import org.apache.commons.lang3.StringUtils;
import com.daltetra.gh.core.services.export.ArtifactExportRow;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Writer to export an artifact data to a PDF.
 * This class relies on the PDFBox boxable library to ease the writing of tables.
 * We use several custom styling functions to make the table look better, see the `styleXXX()` functions
 */
public class ArtifactExportPDFWriter implements IArtifactExportWriter {
    /**
     * The PDF includes all five sections.
     */
    private static final ArtifactExportWriterConfiguration ARTIFACT_PDF_CONFIG =
            new ArtifactExportWriterConfiguration(true, true, true, true, true);

    // Fonts
    private static final PDType1Font FONT = PDType1Font.HELVETICA;
    private static final PDType1Font FONT_BOLD = PDType1Font.HELVETICA_BOLD;

    private static final float FONT_SIZE = 8;

    private static final LineStyle INVISIBLE_STYLE = new LineStyle(Color.WHITE, 0);

    // Column width, in percentage of the total page width
    // The sum should add up to 100 to make the whole table fit the whole page
    private static final float[] COLUMN_WIDTH = { 15, 15, 15, 55 };

    private final PDDocument document;
    private final BaseTable table;

    public ArtifactExportPDFWriter() throws IOException {
        document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        float margin = 15;
        // starting y position is at the top of the margin of the page
        float yStart = page.getMediaBox().getHeight() - margin;
        // A4 width minus a 15-point margin on each side; the table is centred with the left margin
        // passed as 15.
        float tableWidth = page.getMediaBox().getWidth() - 2 * margin;
        float bottomMargin = 0;

        // The first yStart is the page start and the second the start on following pages, so
        // overflowing rows continue at the same top position.
        table = new BaseTable(yStart, yStart, bottomMargin, tableWidth, margin, document, page, true, true);
    }

    @Override
    public ArtifactExportWriterConfiguration getConfig() {
        return ARTIFACT_PDF_CONFIG;
    }

    @Override
    public void writeSectionHeader(String title, String subtitle) {
        // Spacer row before the section
        table.createRow(10);
        List<String> headers = Arrays.asList("Type", "ID", "Label", "Value");

        try {
            // Compute string width to adapt the title and subtitle layout width
            float titleWidth = getStringWidthInPixels(title, FONT_BOLD);
            // Widths here are percentages of the table. With no subtitle the title spans the full
            // 100 so the subtitle cell gets 0.
            if (titleWidth > 100 || StringUtils.isEmpty(subtitle)) {
                titleWidth = 100;  // The title cannot be wider than the table
            }
            // With a subtitle the title is capped at 50, leaving at least half the width for the
            // subtitle.
            if (titleWidth > 50 && StringUtils.isNotEmpty(subtitle)) {
                titleWidth = 50;  // The title cannot be wider than half table width if there is a subtitle
            }

            // Row for title
            Row<PDPage> titleRow = table.createRow(15);
            Cell<PDPage> titleCell = titleRow.createCell(titleWidth, title);
            // Always created, even at width 0, so the title row always has two cells for styling.
            Cell<PDPage> subtitleCell = titleRow.createCell(100 - titleWidth, subtitle);
            styleTitleRow(titleCell, subtitleCell);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Row for columns headers
        Row<PDPage> headerRow = table.createRow(15);
        // Relies on headers and COLUMN_WIDTH both having four entries.
        for (int i = 0; i < headers.size(); i++) {
            headerRow.createCell(COLUMN_WIDTH[i], headers.get(i));
        }
        styleHeaderRow(headerRow);
    }

    @Override
    public void writeAttachments(String attachmentType, List<String> attachmentValues) {
        Row<PDPage> pdRow = table.createRow(10);
        // Join values with <br> to ensure that each value appears on a separate line
        String sanitizedValue = attachmentValues.stream()
                .map(ArtifactExportPDFWriter::sanitize)
                .collect(Collectors.joining("<br/>"));

        pdRow.createCell(COLUMN_WIDTH[0], sanitize(attachmentType));
        // ID and Label are left blank so the attachment list lines up under the Value column.
        pdRow.createCell(COLUMN_WIDTH[1], "");
        pdRow.createCell(COLUMN_WIDTH[2], "");
        pdRow.createCell(COLUMN_WIDTH[3], sanitizedValue);
        styleRow(pdRow);
    }

    @Override
    public void writeRow(ArtifactExportRow exportRow) {
        Row<PDPage> pdRow = table.createRow(10);

        pdRow.createCell(COLUMN_WIDTH[0], sanitize(exportRow.type));
        pdRow.createCell(COLUMN_WIDTH[1], sanitize(exportRow.id));
        pdRow.createCell(COLUMN_WIDTH[2], sanitize(exportRow.label));

        // Join values with <br> to ensure that each value appears on a separate line
        String sanitizeValue = exportRow.values.stream()
                .map(val -> {
                    // Bullets are added only when there are several values; a single value is
                    // shown bare.
                    String prefix = exportRow.values.size() > 1 ? "\u2022 " : "";
                    String value = sanitize(val);
                    return prefix + value;
                })
                .collect(Collectors.joining("<br/>"));

        pdRow.createCell(COLUMN_WIDTH[3], sanitizeValue);
        styleRow(pdRow);
    }

    @Override
    public InputStream getStream() {
        try {
            // The table is laid out only here, so every row must be written before getStream is
            // called; calling it twice draws the table again.
            table.draw();
            // Save the PDF in memory and expose it as an input stream
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);
            return new ByteArrayInputStream(outputStream.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        document.close();
    }

    private static String sanitize(String value) {
        // Null or empty input becomes "", so cells never receive null.
        String defaultValue = StringUtils.defaultIfEmpty(value, "");
        // Replace newline chars or carriage returns with HTML line breaks
        return defaultValue.replaceAll("(\r\n|\n)", "<br />");
    }

    /**
     *  Table styling
     */

    private void styleTitleRow(Cell<PDPage> titleCell, Cell<PDPage> subtitleCell) {
        titleCell.setAlign(HorizontalAlignment.LEFT);
        titleCell.setValign(VerticalAlignment.MIDDLE);
        titleCell.setFontSize(12);
        titleCell.setFont(FONT_BOLD);
        titleCell.setTextColor(Color.BLACK);
        titleCell.setFillColor(Color.WHITE);
        titleCell.setBorderStyle(INVISIBLE_STYLE);
        // Only the bottom border is visible, drawing a line under the section title.
        titleCell.setBottomBorderStyle(new LineStyle(Color.BLACK, 1));
        titleCell.setLineSpacing(2.1f);

        // The subtitle inherits the title style, then gets the border again and a regular-weight
        // font.
        subtitleCell.copyCellStyle(titleCell);
        subtitleCell.setBottomBorderStyle(new LineStyle(Color.BLACK, 1));
        subtitleCell.setFont(FONT);
    }

    private void styleHeaderRow(Row<PDPage> headerRow) {
        for (Cell<PDPage> cell : headerRow.getCells()) {
            cell.setAlign(HorizontalAlignment.LEFT);
            cell.setValign(VerticalAlignment.MIDDLE);
            cell.setBorderStyle(INVISIBLE_STYLE);
            cell.setFont(FONT);
            cell.setFontSize(FONT_SIZE);
            cell.setTextColor(Color.BLACK);
            cell.setFillColor(new Color(16185078));
        }
    }

    private void styleRow(Row<PDPage> row) {
        for (Cell<PDPage> cell : row.getCells()) {
            cell.setAlign(HorizontalAlignment.LEFT);
            cell.setValign(VerticalAlignment.MIDDLE);
            cell.setFontSize(FONT_SIZE);
            cell.setFont(FONT);

            cell.setFillColor(Color.WHITE);
            cell.setTextColor(Color.BLACK);
            cell.setLeftBorderStyle(INVISIBLE_STYLE);
            cell.setRightBorderStyle(INVISIBLE_STYLE);
            // Only horizontal separators are drawn between data rows; left and right borders are
            // invisible.
            cell.setTopBorderStyle(new LineStyle(new Color(14671839), 1));
            cell.setBottomBorderStyle(new LineStyle(new Color(14671839), 1));
            cell.setLineSpacing(2.1f);
        }
    }

    /**
     * Compute the approximate number of pixels required to display a string for a given font
     */
    private float getStringWidthInPixels(String text, PDType1Font font) throws IOException {
        // Width of the text taken from the font's glyph widths, in thousandths of a text space unit
        float stringWidthInPoints = font.getStringWidth(text);

        // Divide by 1000 to get the width per unit of font size, then scale it
        return (stringWidthInPoints / 1000) * 2 + 3;  // 2 is an arbitrary pixel/point ratio
    }
}
