// Stand-in for the minified PDF library's string object (H1.U_2), over PDFBox's COSString.
package H1;

import org.apache.pdfbox.cos.COSString;

public class U_2 extends G_2
{
  public U_2( String s )
  {
    super( new COSString( s ) );
  }

  U_2( COSString cos )
  {
    super( cos );
  }
}
