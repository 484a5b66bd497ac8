package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

public class DefaultedItem extends ProcessItem
{
  /**
   * These four are exactly the kinds that forNode routes to this class.
   */
  static public final PdfName firstDefaultKind = PdfName.C9, secondDefaultKind = PdfName.Qh, thirdDefaultKind = PdfName.og, fourthDefaultKind = PdfName.Xf;

  //  Implement
  @Override
  public PdfName getKind()
  {
    PdfName kt = ( (PdfDictionary) this.f() ).q0( PdfName.Ag );

    // When the node stores no kind, secondDefaultKind is reported instead.
    return kt == null ? PdfName.Qh : kt;
  }

  //  Methods
  protected DefaultedItem( PdfDictionary sn )
  {
    super( sn );
  }     //  Constructor
}                                     //  class DefaultedItem
