package app.task;

import H1.A_2;
import H1.r_2;

/**
 * Built by WorkItem.forNode when the stored kind equals A_2.Q2.
 */
public class CompletedItem extends WorkItem
{
  public CompletedItem( r_2 sn )
  {
    super( sn );
  }
  @Override
  public A_2 getKind()
  {
    return A_2.Q2;
  }
}
