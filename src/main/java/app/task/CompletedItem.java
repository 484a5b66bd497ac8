package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by WorkItem.forNode when the stored kind equals PdfName._3D.
 */
public class CompletedItem extends WorkItem
{
  public CompletedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }
  @Override
  public PdfName getKind()
  {
    return PdfName._3D;
  }
}
