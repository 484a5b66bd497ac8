package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

import java.util.HashSet;

public class TrackedItem extends WorkItem
{
  //  Properties
  private HashSet allowedStates = new HashSet();

  //  Methods
  protected TrackedItem( PdfDictionary sn )
  {
    super( sn );

    // Nineteen keys, filled per instance only after the WorkItem constructor returns, so the set
    // is null while that constructor runs.
    allowedStates.add( PdfName.Subtype ); allowedStates.add( PdfName.Type ); allowedStates.add( PdfName.Rect ); allowedStates.add( PdfName.Contents );
    allowedStates.add( PdfName.P ); allowedStates.add( PdfName.NM ); allowedStates.add( PdfName.M ); allowedStates.add( PdfName.F );
    allowedStates.add( PdfName.AP ); allowedStates.add( PdfName.AS ); allowedStates.add( PdfName.Border ); allowedStates.add( PdfName.C );
    allowedStates.add( PdfName.StructParent ); allowedStates.add( PdfName.OC );
    allowedStates.add( PdfName.H ); allowedStates.add( PdfName.MK ); allowedStates.add( PdfName.A ); allowedStates.add( PdfName.AA );
    allowedStates.add( PdfName.BS );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    // Fixed kind matching the PdfName.Widget key that forNode dispatches on.
    return PdfName.Widget;
  }
}
