// Stand-in for the PDF library's object base class: holds an Apache PDFBox COS object.
package pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public abstract class PdfObject
{
  final COSBase cos;

  PdfObject( COSBase cos )
  {
    this.cos = cos;
  }

  /** Is this an indirect reference? */
  public boolean isIndirectReference()
  {
    return this instanceof PdfIndirectReference;
  }

  /** Is this a dictionary? */
  public boolean isDictionary()
  {
    return this instanceof PdfDictionary;
  }

  /** A reference to this object. */
  public PdfIndirectReference getIndirectReference()
  {
    return new PdfIndirectReference( new COSObject( cos ) );
  }

  /** Wraps a COS object by its type; null stays null. */
  static PdfObject wrap( COSBase c )
  {
    if( c == null ) return null;
    if( c instanceof COSObject ) return new PdfIndirectReference( (COSObject) c );
    if( c instanceof COSDictionary ) return new PdfDictionary( (COSDictionary) c );
    if( c instanceof COSName ) return new PdfName( (COSName) c );
    if( c instanceof COSString ) return new PdfString( (COSString) c );
    return new PdfObject( c ) {};
  }
}
