package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.PrinterMark; the kind must match that key.
 */
public class DraftItem extends WorkItem
{
  //  Methods
  protected DraftItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.PrinterMark;
  }
}
