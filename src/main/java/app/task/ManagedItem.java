/*
 * Abstract base for OpenItem and ClosedItem, which report polygonKind and polyLineKind
 * respectively.
 */
package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

public abstract class ManagedItem extends ProcessItem
{
  static public final PdfName polygonKind = PdfName.Polygon, polyLineKind = PdfName.PolyLine;

  //  Methods
  protected ManagedItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor
}
