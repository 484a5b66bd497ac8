// Stand-in for the minified PDF library's colour (x1.c_2): red, green and blue from 0 to 1.
package x1;

public class c_2
{
  public final float r, g, b;

  public c_2( float r, float g, float b )
  {
    this.r = r;
    this.g = g;
    this.b = b;
  }
}
