package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.FreeText; the kind must match that key.
 */
public class ArchivedItem extends ProcessItem
{
  protected ArchivedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  //  Implement
  @Override
  public PdfName getKind()
  {
    return PdfName.FreeText;
  }
}
