package app.task;

import H1.A_2;
import H1.r_2;

/**
 * The two constants equal the kinds that OpenItem and ClosedItem report.
 */
public abstract class ManagedItem extends ProcessItem
{
  static public final A_2 firstManagedKind = A_2.Kd, secondManagedKind = A_2.Ld;

  //  Methods
  protected ManagedItem( r_2 sn )
  {
    super( sn );
  }     //  Constructor
}
