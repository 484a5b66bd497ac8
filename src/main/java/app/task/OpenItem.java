package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Package-private; only created through forNode for PdfName.Polygon, firstManagedKind.
 */
class OpenItem extends ManagedItem
{
  //  Methods
  OpenItem( PdfDictionary sn )
  {
    super( sn );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Polygon;
  }
}                                     //  class OpenItem
