// Stand-in for the minified PDF library's object base class (H1.G_2): holds an Apache PDFBox COS object.
package H1;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public abstract class G_2
{
  final COSBase cos;

  G_2( COSBase cos )
  {
    this.cos = cos;
  }

  /** Is this an indirect reference? */
  public boolean P()
  {
    return this instanceof y_2;
  }

  /** Is this a dictionary? */
  public boolean L()
  {
    return this instanceof r_2;
  }

  /** A reference to this object. */
  public y_2 G()
  {
    return new y_2( new COSObject( cos ) );
  }

  /** Wraps a COS object by its type; null stays null. */
  static G_2 wrap( COSBase c )
  {
    if( c == null ) return null;
    if( c instanceof COSObject ) return new y_2( (COSObject) c );
    if( c instanceof COSDictionary ) return new r_2( (COSDictionary) c );
    if( c instanceof COSName ) return new A_2( (COSName) c );
    if( c instanceof COSString ) return new U_2( (COSString) c );
    return new G_2( c ) {};
  }
}
