package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Stamp; the kind must match that key.
 */
public class TransferredItem extends ProcessItem
{
  //  Methods
  protected TransferredItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Stamp;
  }
}
