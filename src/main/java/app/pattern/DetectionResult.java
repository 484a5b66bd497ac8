package app.pattern;

import com.google.zxing.common.BitMatrix;

import java.util.List;

/**
 * Holds the scanned matrix and the corner points found in it.
 */
public final class DetectionResult {

  /**
   * The matrix that was actually scanned, possibly the transformed clone.
   */
  private final BitMatrix matrix;
  /**
   * One 8-slot array per hit, in scan order.
   */
  private final List points;

  public DetectionResult(BitMatrix matrix, List points) {
    this.matrix = matrix;
    this.points = points;
  }

  public BitMatrix getMatrix() {
    return matrix;
  }

  public List getPoints() {
    return points;
  }
}
