package app.task;

import H1.A_2;
import H1.r_2;

/**
 * Built by forNode for A_2.Qa; the kind must match that key.
 */
public class ConfirmDialogs extends WorkItem
{
  //  Methods
  protected ConfirmDialogs( r_2 sn )
  {
    super( sn );
  }     //  Constructor

  @Override
  public A_2 getKind()
  {
    return A_2.Qa;
  }
}
