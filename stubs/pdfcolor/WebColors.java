// Stand-in for the PDF library's web colours.
package pdfcolor;

public class WebColors
{
  /** The colour of "#RRGGBB". */
  public static RgbColor fromHex( String hex )
  {
    return new RgbColor( Integer.parseInt( hex.substring( 1 ), 16 ) );
  }
}
