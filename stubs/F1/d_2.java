// Stand-in for the minified PDF library's rectangle (F1.d_2): where an image is placed, in PDF points.
package F1;

public class d_2
{
  public final float x, y, width, height;

  public d_2( float x, float y, float width, float height )
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
