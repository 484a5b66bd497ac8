package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Ink; the kind must match that key.
 */
public class ResolvedItem extends ProcessItem
{
  protected ResolvedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  //  Implement
  @Override
  public PdfName getKind()
  {
    return PdfName.Ink;
  }
}                                     //  class ResolvedItem
