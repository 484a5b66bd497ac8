/*
 * Wraps a node that forNode chose for a Widget Subtype and reports Widget as its kind; its
 * constructor fills a per-instance set of dictionary key names.
 */
package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

import java.util.HashSet;

public class TrackedItem extends WorkItem
{
  //  Properties
  private HashSet widgetKeys = new HashSet();

  //  Methods
  protected TrackedItem( PdfDictionary dictionary )
  {
    super( dictionary );

    // Adds 19 keys only after super returns, because the field initializer creates the set once
    // the WorkItem constructor has finished.
    widgetKeys.add( PdfName.Subtype ); widgetKeys.add( PdfName.Type ); widgetKeys.add( PdfName.Rect ); widgetKeys.add( PdfName.Contents );
    widgetKeys.add( PdfName.P ); widgetKeys.add( PdfName.NM ); widgetKeys.add( PdfName.M ); widgetKeys.add( PdfName.F );
    widgetKeys.add( PdfName.AP ); widgetKeys.add( PdfName.AS ); widgetKeys.add( PdfName.Border ); widgetKeys.add( PdfName.C );
    widgetKeys.add( PdfName.StructParent ); widgetKeys.add( PdfName.OC );
    widgetKeys.add( PdfName.H ); widgetKeys.add( PdfName.MK ); widgetKeys.add( PdfName.A ); widgetKeys.add( PdfName.AA );
    widgetKeys.add( PdfName.BS );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    // Fixed kind matching the PdfName.Widget key that forNode dispatches on.
    return PdfName.Widget;
  }
}
