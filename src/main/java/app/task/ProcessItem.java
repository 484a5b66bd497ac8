/*
 * Abstract WorkItem base adding a nested WorkItem and a MarkedItem popup, both starting null.
 */
package app.task;

import pdf.PdfDictionary;

public abstract class ProcessItem extends WorkItem
{
  //  Properties
  protected WorkItem nestedItem = null;
  protected MarkedItem popup = null;

  protected ProcessItem( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor
}
