// Stand-in for the PDF library's page size, in PDF points like PDFBox's PDRectangle.
package pdfgeom;

public class PageSize
{
  /** A4 portrait. */
  public static final PageSize A4 = new PageSize( 595.27563f, 841.8898f );

  public final float width;
  public final float height;

  public PageSize( float width, float height )
  {
    this.width = width;
    this.height = height;
  }

  /** The same size turned to landscape. */
  public PageSize rotate()
  {
    return new PageSize( height, width );
  }
}
