/*
 * Writes a single-page PDF file whose page is width by height points, and lets a subclass draw its
 * content through ordinary Java 2D calls. The write method creates the document and its writer,
 * opens the document, and wraps the writer's direct content in a PdfGraphics2D. It then hands that
 * graphics object to the subclass's port method. The graphics object is always disposed, and only
 * then is the document closed, even if drawing throws.
 */
package com.ah.common.util.stream;

import com.itextpdf.awt.PdfGraphics2D;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public abstract class PortableDocumentFormat
{
    /**
     * The output file is created or truncated before anything is drawn, so a failure while drawing
     * can leave a partial or empty PDF behind.
     */
    protected final void write( final String pdf, final float width, final float height ) throws FileNotFoundException, DocumentException
    {
        final var document = new Document( new Rectangle( width, height ) );
        final var writer = PdfWriter.getInstance( document, new FileOutputStream( pdf ) );
        // The document must be open before the writer's direct content can be drawn on.
        document.open();
        try
        {
            final var graphics2D = new PdfGraphics2D( writer.getDirectContent(), width, height );
            try
            {
                port( graphics2D );
            }
            finally
            {
                // Disposing here, inside the outer try, finishes the graphics output before the
                // document is closed below.
                graphics2D.dispose();
            }
        }
        finally
        {
            document.close();
        }
    }
    
    /**
     * Implementations draw the whole page on the given graphics, whose drawing area matches the
     * width and height passed to write.
     */
    protected abstract void port( Graphics2D graphics );
    
    /**
     * US Letter in PDF points, 612 by 792, for subclasses that want that page size.
     */
    protected static final float LETTER_WIDTH = PageSize.LETTER.getWidth(), LETTER_HEIGHT = PageSize.LETTER.getHeight();
}
