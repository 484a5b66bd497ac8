package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Redact; the kind must match that key.
 */
public class PausedItem extends ProcessItem
{
  protected PausedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Redact;
  }
}                                     //  class PausedItem
