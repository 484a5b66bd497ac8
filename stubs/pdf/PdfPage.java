// Stand-in for the PDF library's page: wraps a PDFBox PDPage and its dictionary.
package pdf;

import org.apache.pdfbox.pdmodel.PDPage;

public class PdfPage extends PdfObjectWrapper
{
  public final PDPage page;
  /** The document the page belongs to (set by PdfDocument.addNewPage; pdfcanvas.PdfCanvas draws through it). */
  public PdfDocument document;

  public PdfPage( PDPage page )
  {
    super( new PdfDictionary( page.getCOSObject() ) );
    this.page = page;
  }

  @Override
  protected boolean mustBeIndirect()
  {
    return true;
  }
}
