package app.task;

import H1.A_2;
import H1.r_2;

/**
 * Built by forNode for A_2.b5; the kind must match that key.
 */
public class SubmittedItem extends ProcessItem
{
  //  Implement
  @Override
  public A_2 getKind()
  {
    return A_2.b5;
  }

  //  Methods
  protected SubmittedItem( r_2 sn )
  {
    super( sn );
  }     //  Constructor
}
