package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Package-private; only created through forNode for PdfName.PolyLine, polyLineKind.
 */
class ClosedItem extends ManagedItem
{
  //  Methods
  ClosedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.PolyLine;
  }
}                                     //  class ClosedItem
