package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Screen; the kind must match that key.
 */
public class QueuedItem extends WorkItem
{
  //  Methods
  protected QueuedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Screen;
  }
}
