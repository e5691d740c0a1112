/*
 * Replacement for the libHaru PDF binding (org.libharu), which no registry here serves. A page in
 * PDF points, origin at the bottom left; text is Helvetica and images are embedded as given.
 */
package org.libharu;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class PdfPage {
    public enum Size {
        A4(PDRectangle.A4);

        final PDRectangle rectangle;

        Size(PDRectangle rectangle) {
            this.rectangle = rectangle;
        }
    }

    public enum Direction { PORTRAIT }

    public enum TextAlign { LEFT }

    private final PdfDocument document;
    private final PDPage page = new PDPage(PDRectangle.A4);
    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private PDPageContentStream stream;
    private float fontSize = 11;

    PdfPage(PdfDocument document) {
        this.document = document;
        document.document.addPage(page);
    }

    private PDPageContentStream stream() throws IOException {
        if (stream == null) {
            stream = new PDPageContentStream(document.document, page, PDPageContentStream.AppendMode.APPEND, document.compress);
        }
        return stream;
    }

    void finish() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    public void setSize(Size size, Direction direction) {
        page.setMediaBox(size.rectangle);
    }

    public float getWidth() {
        return page.getMediaBox().getWidth();
    }

    public float getHeight() {
        return page.getMediaBox().getHeight();
    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    public float getTextWidth(String text) throws IOException {
        return font.getStringWidth(text) / 1000 * fontSize;
    }

    public void beginText() throws IOException {
        stream().beginText();
    }

    public void endText() throws IOException {
        stream().endText();
    }

    /** Writes the text from the box's left edge, hanging from its top (the first line's ascent below it). */
    public void textRect(float left, float top, float right, float bottom, String text, TextAlign align) throws IOException {
        // libHaru's text-rect call wraps the text onto lines inside the box and aligns it. This
        // stub ignores right, bottom and align, so the text is one unwrapped line that can run
        // past the box.
        stream().setFont(font, fontSize);
        stream().setTextMatrix(Matrix.getTranslateInstance(left, top - font.getFontDescriptor().getAscent() / 1000 * fontSize));
        stream().showText(text);
    }

    public void drawJpegImage(byte[] data, float x, float y, float width, float height) throws IOException {
        stream().drawImage(JPEGFactory.createFromByteArray(document.document, data), x, y, width, height);
    }

    public void drawPngImage(byte[] data, float x, float y, float width, float height) throws IOException {
        stream().drawImage(PDImageXObject.createFromByteArray(document.document, data, "image.png"), x, y, width, height);
    }
}
