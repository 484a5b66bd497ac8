package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Sound; the kind must match that key.
 */
public class ReturnedItem extends ProcessItem
{
  protected ReturnedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Sound;
  }
}
