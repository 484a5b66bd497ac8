package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.FileAttachment; the kind must match that key.
 */
public class ExpiredItem extends ProcessItem
{
  protected ExpiredItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.FileAttachment;
  }
}                                     //  class ExpiredItem
