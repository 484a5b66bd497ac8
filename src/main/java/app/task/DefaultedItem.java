package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

public class DefaultedItem extends ProcessItem
{
  /**
   * These four are exactly the kinds that forNode routes to this class.
   */
  static public final PdfName firstDefaultKind = PdfName.Highlight, secondDefaultKind = PdfName.Underline, thirdDefaultKind = PdfName.StrikeOut, fourthDefaultKind = PdfName.Squiggly;

  //  Implement
  @Override
  public PdfName getKind()
  {
    PdfName kt = ( (PdfDictionary) this.getPdfObject() ).getAsName( PdfName.Subtype );

    // When the node stores no kind, secondDefaultKind is reported instead.
    return kt == null ? PdfName.Underline : kt;
  }

  //  Methods
  protected DefaultedItem( PdfDictionary sn )
  {
    super( sn );
  }     //  Constructor
}                                     //  class DefaultedItem
