package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Package-private; only created through forNode for PdfName.Polygon, polygonKind.
 */
class OpenItem extends ManagedItem
{
  //  Methods
  OpenItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Polygon;
  }
}                                     //  class OpenItem
