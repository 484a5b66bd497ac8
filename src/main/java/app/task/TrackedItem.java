package app.task;

import H1.A_2;
import H1.r_2;

import java.util.HashSet;

public class TrackedItem extends WorkItem
{
  //  Properties
  private HashSet allowedStates = new HashSet();

  //  Methods
  protected TrackedItem( r_2 sn )
  {
    super( sn );

    // Nineteen keys, filled per instance only after the WorkItem constructor returns, so the set
    // is null while that constructor runs.
    allowedStates.add( A_2.Ag ); allowedStates.add( A_2.Gh ); allowedStates.add( A_2.ye ); allowedStates.add( A_2.R5 );
    allowedStates.add( A_2.Xc ); allowedStates.add( A_2.Zb ); allowedStates.add( A_2.gb ); allowedStates.add( A_2.T7 );
    allowedStates.add( A_2.N3 ); allowedStates.add( A_2.X3 ); allowedStates.add( A_2.H4 ); allowedStates.add( A_2.R4 );
    allowedStates.add( A_2.rg ); allowedStates.add( A_2.rc );
    allowedStates.add( A_2.k9 ); allowedStates.add( A_2.Eb ); allowedStates.add( A_2.Z2 ); allowedStates.add( A_2.b3 );
    allowedStates.add( A_2.N4 );
  }     //  Constructor

  @Override
  public A_2 getKind()
  {
    // Fixed kind matching the A_2.Fi key that forNode dispatches on.
    return A_2.Fi;
  }
}
