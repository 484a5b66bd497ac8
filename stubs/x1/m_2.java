// Stand-in for the minified PDF library's web colours (x1.m_2).
package x1;

public class m_2
{
  /** The colour of "#RRGGBB". */
  public static g_2 e( String hex )
  {
    return new g_2( Integer.parseInt( hex.substring( 1 ), 16 ) );
  }
}
