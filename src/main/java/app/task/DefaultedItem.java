package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

public class DefaultedItem extends ProcessItem
{
  /**
   * These four are exactly the kinds that forNode routes to this class.
   */
  static public final PdfName highlightKind = PdfName.Highlight, underlineKind = PdfName.Underline, strikeOutKind = PdfName.StrikeOut, squigglyKind = PdfName.Squiggly;

  //  Implement
  @Override
  public PdfName getKind()
  {
    PdfName kind = ( (PdfDictionary) this.getPdfObject() ).getAsName( PdfName.Subtype );

    // When the node stores no kind, underlineKind is reported instead.
    return kind == null ? PdfName.Underline : kind;
  }

  //  Methods
  protected DefaultedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor
}                                     //  class DefaultedItem
