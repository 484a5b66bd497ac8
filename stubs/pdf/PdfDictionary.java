// Stand-in for the PDF library's dictionary, over PDFBox's COSDictionary.
package pdf;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class PdfDictionary extends PdfObject
{
  public PdfDictionary( COSDictionary cos )
  {
    super( cos );
  }

  private COSDictionary dict()
  {
    return (COSDictionary) cos;
  }

  private static COSName key( PdfName k )
  {
    return (COSName) k.cos;
  }

  /** The value as a name, or null. */
  public PdfName getAsName( PdfName k )
  {
    COSName n = dict().getCOSName( key( k ) );
    return n == null ? null : new PdfName( n );
  }

  /** The value as a dictionary (references resolved), or null. */
  public PdfDictionary getAsDictionary( PdfName k )
  {
    COSDictionary d = dict().getCOSDictionary( key( k ) );
    return d == null ? null : new PdfDictionary( d );
  }

  /** The value, references resolved, or null. */
  public PdfObject get( PdfName k )
  {
    return wrap( dict().getDictionaryObject( key( k ) ) );
  }

  public void put( PdfName k, PdfObject v )
  {
    dict().setItem( key( k ), v == null ? null : v.cos );
  }
}
