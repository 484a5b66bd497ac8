// Stand-in for the PDF library's object wrapper base, over PDFBox COS objects.
package pdf;

import org.apache.pdfbox.cos.COSUpdateInfo;

public abstract class PdfObjectWrapper
{
  private final PdfObject obj;

  protected PdfObjectWrapper( PdfObject obj )
  {
    this.obj = obj;
  }

  /** The wrapped object. */
  public PdfObject getPdfObject()
  {
    return obj;
  }

  /** Must the wrapped object be indirect? */
  protected abstract boolean mustBeIndirect();

  /** Marks the object indirect. */
  protected static void makeIndirect( PdfObject g )
  {
    g.cos.setDirect( false );
  }

  /** Marks the wrapped object modified. */
  protected void setModified()
  {
    if( obj.cos instanceof COSUpdateInfo ) ( (COSUpdateInfo) obj.cos ).setNeedToBeUpdated( true );
  }
}
