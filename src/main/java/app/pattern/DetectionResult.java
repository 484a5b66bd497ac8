package app.pattern;

import L0.b_2;

import java.util.List;

/**
 * Holds the scanned matrix and the corner points found in it.
 */
public final class DetectionResult {

  /**
   * The matrix that was actually scanned, possibly the transformed clone.
   */
  private final b_2 matrix;
  /**
   * One 8-slot array per hit, in scan order.
   */
  private final List points;

  public DetectionResult(b_2 matrix, List points) {
    this.matrix = matrix;
    this.points = points;
  }

  public b_2 getMatrix() {
    return matrix;
  }

  public List getPoints() {
    return points;
  }
}
