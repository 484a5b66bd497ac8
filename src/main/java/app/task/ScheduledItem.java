package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.s5; the kind must match that key.
 */
public class ScheduledItem extends ProcessItem
{
  protected ScheduledItem( PdfDictionary sn )
  {
    super( sn );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.s5;
  }
}                                     //  class ScheduledItem
