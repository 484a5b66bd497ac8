// Stand-in for the minified PDF library's affine transform (F1.a_2), over java.awt.geom.AffineTransform.
package F1;

import java.awt.geom.AffineTransform;

public class a_2
{
  public final AffineTransform transform = new AffineTransform();

  /** Translates by (tx, ty). */
  public void o( double tx, double ty )
  {
    transform.translate( tx, ty );
  }

  /** Rotates by theta radians about (x, y). */
  public void j( double theta, double x, double y )
  {
    transform.rotate( theta, x, y );
  }
}
