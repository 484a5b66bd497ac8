// Stand-in for the minified PDF library's page canvas (J1.b_2): draws on a H1.L_2 page through a PDFBox PDPageContentStream.
package J1;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class b_2
{
  private interface Op
  {
    void run() throws IOException;
  }

  private final PDDocument doc;
  private final PDPageContentStream cs;
  private E1.a_2 font;

  public b_2( H1.L_2 page )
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

  private b_2 op( Op op )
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
  public b_2 x( double x, double y, double w, double h )
  {
    return op( () -> cs.addRect( (float) x, (float) y, (float) w, (float) h ) );
  }

  /** Stroking colour. */
  public b_2 F( x1.c_2 c )
  {
    return op( () -> cs.setStrokingColor( c.r, c.g, c.b ) );
  }

  /** Strokes the path. */
  public b_2 J()
  {
    return op( cs::stroke );
  }

  /** Fill colour. */
  public b_2 D( x1.c_2 c )
  {
    return op( () -> cs.setNonStrokingColor( c.r, c.g, c.b ) );
  }

  /** Fills the path. */
  public b_2 p()
  {
    return op( cs::fill );
  }

  public b_2 w( double x, double y )
  {
    return op( () -> cs.moveTo( (float) x, (float) y ) );
  }

  public b_2 u( double x, double y )
  {
    return op( () -> cs.lineTo( (float) x, (float) y ) );
  }

  /** Fill (true) or stroking colour. */
  public b_2 C( x1.c_2 c, boolean fill )
  {
    return fill ? D( c ) : F( c );
  }

  public b_2 E( E1.a_2 font, float size )
  {
    this.font = font;
    return op( () -> cs.setFont( font.font( doc ), size ) );
  }

  /** Begins a text object. */
  public b_2 j()
  {
    return op( cs::beginText );
  }

  /** Text position. */
  public b_2 v( double x, double y )
  {
    return op( () -> cs.newLineAtOffset( (float) x, (float) y ) );
  }

  public b_2 G( String text )
  {
    return op( () -> cs.showText( font.clean( text ) ) );
  }

  /** Ends the text object. */
  public b_2 n()
  {
    return op( cs::endText );
  }

  /** Saves the graphics state. */
  public b_2 z()
  {
    return op( cs::saveGraphicsState );
  }

  /** Restores the graphics state. */
  public b_2 y()
  {
    return op( cs::restoreGraphicsState );
  }

  public b_2 l( F1.a_2 t )
  {
    return op( () -> cs.transform( new Matrix( t.transform ) ) );
  }

  /** Draws the image into the rectangle. */
  public b_2 b( t1.b_2 image, F1.d_2 r, boolean inline )
  {
    return op( () -> cs.drawImage( PDImageXObject.createFromByteArray( doc, image.bytes, "code" ), r.x, r.y, r.width, r.height ) );
  }
}
