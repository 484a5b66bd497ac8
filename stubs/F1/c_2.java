// Stand-in for the minified PDF library's page size (F1.c_2), in PDF points like PDFBox's PDRectangle.
package F1;

public class c_2
{
  /** A4 portrait. */
  public static final c_2 Y = new c_2( 595.27563f, 841.8898f );

  public final float width;
  public final float height;

  public c_2( float width, float height )
  {
    this.width = width;
    this.height = height;
  }

  /** The same size turned to landscape. */
  public c_2 s()
  {
    return new c_2( height, width );
  }
}
