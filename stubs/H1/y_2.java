// Stand-in for the minified PDF library's indirect reference (H1.y_2), over PDFBox's COSObject.
package H1;

import org.apache.pdfbox.cos.COSObject;

public class y_2 extends G_2
{
  y_2( COSObject cos )
  {
    super( cos );
  }

  /** The referenced object. */
  public G_2 o0()
  {
    return wrap( ( (COSObject) cos ).getObject() );
  }
}
