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
  public PdfCanvas x( double x, double y, double w, double h )
  {
    return op( () -> cs.addRect( (float) x, (float) y, (float) w, (float) h ) );
  }

  /** Stroking colour. */
  public PdfCanvas F( pdfcolor.PdfColor c )
  {
    return op( () -> cs.setStrokingColor( c.r, c.g, c.b ) );
  }

  /** Strokes the path. */
  public PdfCanvas J()
  {
    return op( cs::stroke );
  }

  /** Fill colour. */
  public PdfCanvas D( pdfcolor.PdfColor c )
  {
    return op( () -> cs.setNonStrokingColor( c.r, c.g, c.b ) );
  }

  /** Fills the path. */
  public PdfCanvas p()
  {
    return op( cs::fill );
  }

  public PdfCanvas w( double x, double y )
  {
    return op( () -> cs.moveTo( (float) x, (float) y ) );
  }

  public PdfCanvas u( double x, double y )
  {
    return op( () -> cs.lineTo( (float) x, (float) y ) );
  }

  /** Fill (true) or stroking colour. */
  public PdfCanvas C( pdfcolor.PdfColor c, boolean fill )
  {
    return fill ? D( c ) : F( c );
  }

  public PdfCanvas E( pdffont.PdfFont font, float size )
  {
    this.font = font;
    return op( () -> cs.setFont( font.font( doc ), size ) );
  }

  /** Begins a text object. */
  public PdfCanvas j()
  {
    return op( cs::beginText );
  }

  /** Text position. */
  public PdfCanvas v( double x, double y )
  {
    return op( () -> cs.newLineAtOffset( (float) x, (float) y ) );
  }

  public PdfCanvas G( String text )
  {
    return op( () -> cs.showText( font.clean( text ) ) );
  }

  /** Ends the text object. */
  public PdfCanvas n()
  {
    return op( cs::endText );
  }

  /** Saves the graphics state. */
  public PdfCanvas z()
  {
    return op( cs::saveGraphicsState );
  }

  /** Restores the graphics state. */
  public PdfCanvas y()
  {
    return op( cs::restoreGraphicsState );
  }

  public PdfCanvas l( pdfgeom.Transform t )
  {
    return op( () -> cs.transform( new Matrix( t.transform ) ) );
  }

  /** Draws the image into the rectangle. */
  public PdfCanvas b( pdfimage.PdfImage image, pdfgeom.Rectangle r, boolean inline )
  {
    return op( () -> cs.drawImage( PDImageXObject.createFromByteArray( doc, image.bytes, "code" ), r.x, r.y, r.width, r.height ) );
  }
}
