// Stand-in for the minified PDF library's RGB colour (x1.g_2).
package x1;

public class g_2 extends c_2
{
  public g_2( int rgb )
  {
    super( ( rgb >> 16 & 0xff ) / 255f, ( rgb >> 8 & 0xff ) / 255f, ( rgb & 0xff ) / 255f );
  }
}
