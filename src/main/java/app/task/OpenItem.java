package app.task;

import H1.A_2;
import H1.r_2;

/**
 * Package-private; only created through forNode for A_2.Kd, firstManagedKind.
 */
class OpenItem extends ManagedItem
{
  //  Methods
  OpenItem( r_2 sn )
  {
    super( sn );
  }     //  Constructor

  @Override
  public A_2 getKind()
  {
    return A_2.Kd;
  }
}                                     //  class OpenItem
