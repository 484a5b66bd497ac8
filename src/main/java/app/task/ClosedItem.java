package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Package-private; only created through forNode for PdfName.PolyLine, secondManagedKind.
 */
class ClosedItem extends ManagedItem
{
  //  Methods
  ClosedItem( PdfDictionary sn )
  {
    super( sn );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.PolyLine;
  }
}                                     //  class ClosedItem
