// Stand-in for the PDF library's affine transform, over java.awt.geom.AffineTransform.
package pdfgeom;

import java.awt.geom.AffineTransform;

public class Transform
{
  public final AffineTransform transform = new AffineTransform();

  /** Translates by (tx, ty). */
  public void translate( double tx, double ty )
  {
    transform.translate( tx, ty );
  }

  /** Rotates by theta radians about (x, y). */
  public void rotate( double theta, double x, double y )
  {
    transform.rotate( theta, x, y );
  }
}
