// Stand-in for the minified PDF library's object wrapper base (H1.I_2), over PDFBox COS objects.
package H1;

import org.apache.pdfbox.cos.COSUpdateInfo;

public abstract class I_2
{
  private final G_2 obj;

  protected I_2( G_2 obj )
  {
    this.obj = obj;
  }

  /** The wrapped object. */
  public G_2 f()
  {
    return obj;
  }

  /** Must the wrapped object be indirect? */
  protected abstract boolean h();

  /** Marks the object indirect. */
  protected static void k( G_2 g )
  {
    g.cos.setDirect( false );
  }

  /** Marks the wrapped object modified. */
  protected void m()
  {
    if( obj.cos instanceof COSUpdateInfo ) ( (COSUpdateInfo) obj.cos ).setNeedToBeUpdated( true );
  }
}
