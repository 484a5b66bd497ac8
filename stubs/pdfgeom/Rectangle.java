// Stand-in for the PDF library's rectangle: where an image is placed, in PDF points.
package pdfgeom;

public class Rectangle
{
  public final float x, y, width, height;

  public Rectangle( float x, float y, float width, float height )
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
