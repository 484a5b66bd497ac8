package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Popup; the kind must match that key.
 */
public class MarkedItem extends WorkItem
{
  //  Methods
  protected MarkedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Popup;
  }
}
