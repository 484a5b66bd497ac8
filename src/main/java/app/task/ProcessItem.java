package app.task;

import pdf.PdfDictionary;

/**
 * Shared base for kinds carrying nested-item fields, both starting as null.
 */
public abstract class ProcessItem extends WorkItem
{
  //  Properties
  protected WorkItem nestedItem = null;
  protected MarkedItem nestedProxy = null;

  protected ProcessItem( PdfDictionary sn )
  {
    super( sn );
  }     //  Constructor
}
