// Stand-in for the minified PDF library's dictionary (H1.r_2), over PDFBox's COSDictionary.
package H1;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class r_2 extends G_2
{
  public r_2( COSDictionary cos )
  {
    super( cos );
  }

  private COSDictionary dict()
  {
    return (COSDictionary) cos;
  }

  private static COSName key( A_2 k )
  {
    return (COSName) k.cos;
  }

  /** The value as a name, or null. */
  public A_2 q0( A_2 k )
  {
    COSName n = dict().getCOSName( key( k ) );
    return n == null ? null : new A_2( n );
  }

  /** The value as a dictionary (references resolved), or null. */
  public r_2 o0( A_2 k )
  {
    COSDictionary d = dict().getCOSDictionary( key( k ) );
    return d == null ? null : new r_2( d );
  }

  /** The value, references resolved, or null. */
  public G_2 j0( A_2 k )
  {
    return wrap( dict().getDictionaryObject( key( k ) ) );
  }

  public void v0( A_2 k, G_2 v )
  {
    dict().setItem( key( k ), v == null ? null : v.cos );
  }
}
