package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.b5; the kind must match that key.
 */
public class SubmittedItem extends ProcessItem
{
  //  Implement
  @Override
  public PdfName getKind()
  {
    return PdfName.b5;
  }

  //  Methods
  protected SubmittedItem( PdfDictionary sn )
  {
    super( sn );
  }     //  Constructor
}
