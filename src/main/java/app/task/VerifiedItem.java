package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.TrapNet; the kind must match that key.
 */
public class VerifiedItem extends WorkItem
{
  //  Methods
  protected VerifiedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.TrapNet;
  }
}
