package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Line; the kind must match that key.
 */
public class LockedItem extends ProcessItem
{
  protected LockedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Line;
  }
}                                     //  LockedItem
