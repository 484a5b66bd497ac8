// Stand-in for the PDF library's indirect reference, over PDFBox's COSObject.
package pdf;

import org.apache.pdfbox.cos.COSObject;

public class PdfIndirectReference extends PdfObject
{
  PdfIndirectReference( COSObject cos )
  {
    super( cos );
  }

  /** The referenced object. */
  public PdfObject getReferencedObject()
  {
    return wrap( ( (COSObject) cos ).getObject() );
  }
}
