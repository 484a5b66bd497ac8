package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Square; the kind must match that key.
 */
public class SignedItem extends ProcessItem
{
  //  Methods
  protected SignedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Square;
  }
}
