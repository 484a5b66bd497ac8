// Stand-in for the minified PDF library's page (H1.L_2): wraps a PDFBox PDPage and its dictionary.
package H1;

import org.apache.pdfbox.pdmodel.PDPage;

public class L_2 extends I_2
{
  public final PDPage page;
  /** The document the page belongs to (set by u_2.p; J1.b_2 draws through it). */
  public u_2 document;

  public L_2( PDPage page )
  {
    super( new r_2( page.getCOSObject() ) );
    this.page = page;
  }

  @Override
  protected boolean h()
  {
    return true;
  }
}
