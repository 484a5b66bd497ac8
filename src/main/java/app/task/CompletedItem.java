package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by WorkItem.forNode when the stored kind equals PdfName.Q2.
 */
public class CompletedItem extends WorkItem
{
  public CompletedItem( PdfDictionary sn )
  {
    super( sn );
  }
  @Override
  public PdfName getKind()
  {
    return PdfName.Q2;
  }
}
