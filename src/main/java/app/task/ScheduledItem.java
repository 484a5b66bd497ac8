package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Circle; the kind must match that key.
 */
public class ScheduledItem extends ProcessItem
{
  protected ScheduledItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Circle;
  }
}                                     //  class ScheduledItem
