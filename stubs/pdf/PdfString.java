// Stand-in for the PDF library's string object, over PDFBox's COSString.
package pdf;

import org.apache.pdfbox.cos.COSString;

public class PdfString extends PdfObject
{
  public PdfString( String s )
  {
    super( new COSString( s ) );
  }

  PdfString( COSString cos )
  {
    super( cos );
  }
}
