// Stand-in for the minified PDF library's image factory (t1.b_2): holds encoded image bytes (JPEG/PNG) for J1.b_2 to embed with PDFBox.
package t1;

public class b_2
{
  public final byte[] bytes;

  private b_2( byte[] bytes )
  {
    this.bytes = bytes;
  }

  public static b_2 a( byte[] bytes )
  {
    return new b_2( bytes );
  }
}
