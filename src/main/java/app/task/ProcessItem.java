package app.task;

import H1.r_2;

/**
 * Shared base for kinds carrying nested-item fields, both starting as null.
 */
public abstract class ProcessItem extends WorkItem
{
  //  Properties
  protected WorkItem nestedItem = null;
  protected MarkedItem nestedProxy = null;

  protected ProcessItem( r_2 sn )
  {
    super( sn );
  }     //  Constructor
}
