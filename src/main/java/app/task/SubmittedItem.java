package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Caret; the kind must match that key.
 */
public class SubmittedItem extends ProcessItem
{
  //  Implement
  @Override
  public PdfName getKind()
  {
    return PdfName.Caret;
  }

  //  Methods
  protected SubmittedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor
}
