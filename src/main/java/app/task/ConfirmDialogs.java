/*
 * A WorkItem over a PDF dictionary whose kind is always PdfName.Link; its constructor is
 * protected.
 */
package app.task;

import pdf.PdfName;
import pdf.PdfDictionary;

/**
 * Built by forNode for PdfName.Link; the kind must match that key.
 */
public class ConfirmDialogs extends WorkItem
{
  //  Methods
  protected ConfirmDialogs( PdfDictionary dictionary )
  {
    super( dictionary );
  }     //  Constructor

  @Override
  public PdfName getKind()
  {
    return PdfName.Link;
  }
}
