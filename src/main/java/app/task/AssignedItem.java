package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Watermark; the kind must match that key.
 */
public class AssignedItem extends WorkItem
{
  //  Methods
  protected AssignedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Watermark;
  }
}
