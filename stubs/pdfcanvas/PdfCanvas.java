// Stand-in for the PDF library's page canvas: draws on a pdf.PdfPage through a PDFBox PDPageContentStream.
package pdfcanvas;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class PdfCanvas
{
  private interface Op
  {
    void run() throws IOException;
  }

  private final PDDocument doc;
  private final PDPageContentStream cs;
  private pdffont.PdfFont font;

  public PdfCanvas( pdf.PdfPage page )
  {
    doc = page.document.doc;
    try
    {
      cs = new PDPageContentStream( doc, page.page, PDPageContentStream.AppendMode.APPEND, true );
    }
    catch( IOException e )
    {
      throw new UncheckedIOException( e );
    }
    page.document.register( cs );
  }

  private PdfCanvas op( Op op )
  {
    try
    {
      op.run();
    }
    catch( IOException e )
    {
      throw new UncheckedIOException( e );
    }
    return this;
  }

  /** Rectangle path (height may be negative). */
  public PdfCanvas rectangle( double x, double y, double w, double h )
  {
    return op( () -> cs.addRect( (float) x, (float) y, (float) w, (float) h ) );
  }

  /** Stroking colour. */
  public PdfCanvas setStrokeColor( pdfcolor.PdfColor c )
  {
    return op( () -> cs.setStrokingColor( c.r, c.g, c.b ) );
  }

  /** Strokes the path. */
  public PdfCanvas stroke()
  {
    return op( cs::stroke );
  }

  /** Fill colour. */
  public PdfCanvas setFillColor( pdfcolor.PdfColor c )
  {
    return op( () -> cs.setNonStrokingColor( c.r, c.g, c.b ) );
  }

  /** Fills the path. */
  public PdfCanvas fill()
  {
    return op( cs::fill );
  }

  public PdfCanvas moveTo( double x, double y )
  {
    return op( () -> cs.moveTo( (float) x, (float) y ) );
  }

  public PdfCanvas lineTo( double x, double y )
  {
    return op( () -> cs.lineTo( (float) x, (float) y ) );
  }

  /** Fill (true) or stroking colour. */
  public PdfCanvas setColor( pdfcolor.PdfColor c, boolean fill )
  {
    return fill ? setFillColor( c ) : setStrokeColor( c );
  }

  public PdfCanvas setFontAndSize( pdffont.PdfFont font, float size )
  {
    this.font = font;
    return op( () -> cs.setFont( font.font( doc ), size ) );
  }

  /** Begins a text object. */
  public PdfCanvas beginText()
  {
    return op( cs::beginText );
  }

  /** Text position. */
  public PdfCanvas moveText( double x, double y )
  {
    return op( () -> cs.newLineAtOffset( (float) x, (float) y ) );
  }

  public PdfCanvas showText( String text )
  {
    return op( () -> cs.showText( font.clean( text ) ) );
  }

  /** Ends the text object. */
  public PdfCanvas endText()
  {
    return op( cs::endText );
  }

  /** Saves the graphics state. */
  public PdfCanvas saveState()
  {
    return op( cs::saveGraphicsState );
  }

  /** Restores the graphics state. */
  public PdfCanvas restoreState()
  {
    return op( cs::restoreGraphicsState );
  }

  public PdfCanvas applyTransform( pdfgeom.Transform t )
  {
    return op( () -> cs.transform( new Matrix( t.transform ) ) );
  }

  /** Draws the image into the rectangle. */
  public PdfCanvas drawImage( pdfimage.PdfImage image, pdfgeom.Rectangle r, boolean inline )
  {
    // The inline flag is ignored: the image is always added as an image XObject, never written
    // inline in the content stream.
    return op( () -> cs.drawImage( PDImageXObject.createFromByteArray( doc, image.bytes, "code" ), r.x, r.y, r.width, r.height ) );
  }
}
