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
    allowedStates.add( PdfName.Ag ); allowedStates.add( PdfName.Gh ); allowedStates.add( PdfName.ye ); allowedStates.add( PdfName.R5 );
    allowedStates.add( PdfName.Xc ); allowedStates.add( PdfName.Zb ); allowedStates.add( PdfName.gb ); allowedStates.add( PdfName.T7 );
    allowedStates.add( PdfName.N3 ); allowedStates.add( PdfName.X3 ); allowedStates.add( PdfName.H4 ); allowedStates.add( PdfName.R4 );
    allowedStates.add( PdfName.rg ); allowedStates.add( PdfName.rc );
    allowedStates.add( PdfName.k9 ); allowedStates.add( PdfName.Eb ); allowedStates.add( PdfName.Z2 ); allowedStates.add( PdfName.b3 );
    allowedStates.add( PdfName.N4 );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    // Fixed kind matching the PdfName.Fi key that forNode dispatches on.
    return PdfName.Fi;
  }
}
