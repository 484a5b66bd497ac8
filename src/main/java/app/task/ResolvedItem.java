package app.task;

import H1.A_2;
import H1.r_2;

/**
 * Built by forNode for A_2.Z9; the kind must match that key.
 */
public class ResolvedItem extends ProcessItem
{
  protected ResolvedItem( r_2 sn )
  {
    super( sn );
  }     //  Constructor

  //  Implement
  @Override
  public A_2 getKind()
  {
    return A_2.Z9;
  }
}                                     //  class ResolvedItem
