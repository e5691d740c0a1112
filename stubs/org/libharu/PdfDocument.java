/*
 * Replacement for the libHaru PDF binding (org.libharu), which no registry here serves. It keeps
 * the members the app calls and hands the real work on to Apache PDFBox.
 */
package org.libharu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {
    final PDDocument document = new PDDocument();
    boolean compress = true;
    private final List<PdfPage> pages = new ArrayList<>();

    public static PdfDocument createPdf() {
        return new PdfDocument();
    }

    /** 0 writes the page streams uncompressed; any other mode compresses them. */
    public void setCompressionMode(int mode) {
        compress = mode != 0;
    }

    public PdfPage addPage() {
        PdfPage page = new PdfPage(this);
        pages.add(page);
        return page;
    }

    public void saveToFile(String path) throws IOException {
        for (PdfPage page : pages) {
            page.finish();
        }
        document.save(new File(path));
    }

    public void close() throws IOException {
        document.close();
    }
}
