package app.pattern;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Finds two bar patterns per hit: the first is matched with pattern1Widths, the second with
 * pattern2Widths. Each hit is an 8-slot array laid out by leftReorder and rightReorder.
 */
public abstract class PatternDetector {

  // Score limits for a run of bars to count as a match of the guard pattern
  private static final float MAX_MATCH_RATIO = 0.8f;
  /**
   * A run sequence is accepted only if no single run is off by more than MAX_MATCH_RATIO units and
   * the average deviation per pixel stays below this threshold.
   */
  private static final float MAX_SCORE_THRESHOLD = 0.42f;

  // Minimum number of rows between the top and the bottom corners of a pattern
  private static final int MIN_PATTERN_ROWS = 10;

  // While scanning downward, stop after this many rows without a match
  private static final int MAX_GAP_ROWS = 25;

  // Maximum shift of the pattern edges from one row to the next
  private static final int MAX_EDGE_DRIFT = 5;

  // Rows skipped between two scan attempts
  private static final int SCAN_STEP = 5;

  // Positions of the four corners of the first and the second pattern in the result array
  private static final int[] leftReorder = {0, 4, 1, 5};
  /**
   * locateEdges returns {start top, end top, start bottom, end bottom}. The first pattern fills
   * slots 0, 4, 1, 5, so slots 0/1 hold its start edge and 4/5 its end edge. The second pattern's
   * end edge goes to 2/3 and its start edge to 6/7.
   */
  private static final int[] rightReorder = {6, 2, 7, 3};

  /**
   * Relative run widths in units; this one sums to 17, so a 34-pixel match means 2 pixels per
   * unit.
   */
  private static final int[] pattern1Widths = {8, 1, 1, 1, 1, 1, 1, 3};
  /**
   * Sums to 18 units.
   */
  private static final int[] pattern2Widths = {7, 1, 1, 3, 1, 1, 1, 2, 1};

  /**
   * Copies elements from src into dest at positions given by indices.
   * dest[indices[i]] = src[i]
   */
  private static void copyByIndex(ResultPoint[] dest, ResultPoint[] src, int[] indices) {
    // dest must have room for every index in indices, and src must be at least indices.length
    // long.
    for (int i = 0; i < indices.length; i++) {
      dest[indices[i]] = src[i];
    }
  }

  public static DetectionResult detectPatterns(BinaryBitmap image, Map hints, boolean multi) throws NotFoundException {
    BitMatrix matrix = image.getBlackMatrix();
    List patterns = collectPatternRows(multi, matrix);

    // The second pass scans a clone, so image.getBlackMatrix() is left unchanged. The result carries whichever
    // matrix was scanned, because the corner coordinates refer to it.
    if (patterns.isEmpty()) {
      // retry on a transformed copy of the matrix
      matrix = matrix.clone();
      matrix.rotate180();
      patterns = collectPatternRows(multi, matrix);
    }
    return new DetectionResult(matrix, patterns);
  }

  private static List collectPatternRows(boolean multi, BitMatrix matrix) {
    List patterns = new ArrayList<>();
    int scanRow = 0;
    int searchStartX = 0;
    boolean foundPair = false;
    while (scanRow < matrix.getHeight()) {
      ResultPoint[] points = locateCorners(matrix, scanRow, searchStartX);

      // Each pattern's four entries are all set or all null together. So slots 0 and 3 being null
      // means neither pattern was found.
      if (points[0] == null && points[3] == null) {
        // A miss straight after a reset ends the loop, so the scan stops at the first empty band.
        if (!foundPair) {
          break;
        }
        // continue below the patterns found so far
        foundPair = false;
        searchStartX = 0;
        for (ResultPoint[] hitPoints : (List<ResultPoint[]>) patterns) {
          if (hitPoints[1] != null) {
            // Moves below the lowest bottom edge of any pattern found so far (slots 1 and 3), then
            // steps SCAN_STEP further.
            scanRow = (int) Math.max(scanRow, hitPoints[1].getY());
          }
          if (hitPoints[3] != null) {
            scanRow = Math.max(scanRow, (int) hitPoints[3].getY());
          }
        }
        scanRow += SCAN_STEP;
        continue;
      }

      foundPair = true;
      patterns.add(points);

      // Without multi, only the first hit is returned.
      if (!multi) {
        break;
      }
      // Continue from the second pattern's end edge if it was found. Otherwise the first pattern
      // must have been found, so slot 4 is set.
      if (points[2] != null) {
        searchStartX = (int) points[2].getX();
        scanRow = (int) points[2].getY();
      } else {
        searchStartX = (int) points[4].getX();
        scanRow = (int) points[4].getY();
      }
    }

    return patterns;
  }

  private static int[] scanRunRange(BitMatrix matrix,
                                    int startX, int row, int width, boolean whiteFirst,
                                    int[] pattern, int[] runCounts) {

    int length = pattern.length;

    // runCounts is a reused buffer. Its length must equal pattern.length, because scoreRatio
    // iterates over counts.length.
    Arrays.fill(runCounts, 0, runCounts.length, 0);

    // step back at most three pixels while the start pixel is set
    int drift = 0;
    // drift++ < 3 allows at most three steps back and never goes past column 0.
    while (matrix.get(startX, row) && startX > 0 && drift++ < 3) {
      startX--;
    }

    // With whiteFirst false, the first counted run is made of pixels where get(...) is true.
    boolean isWhite = whiteFirst;
    int runIndex = 0;
    int patternStart = startX;

    while (startX < width) {
      if (matrix.get(startX, row) ^ isWhite) {
        runCounts[runIndex]++;
      } else {
        if (runIndex == length - 1) {
          if (scoreRatio(runCounts, pattern, MAX_MATCH_RATIO) < MAX_SCORE_THRESHOLD) {
            return new int[]{patternStart, startX};
          }

          // Move over first two runs and reset counts for next match
          patternStart += runCounts[0] + runCounts[1];
          System.arraycopy(runCounts, 2, runCounts, 0, length - 2);
          runCounts[length - 2] = 0;
          runCounts[length - 1] = 0;
          runIndex -= 1;

        } else {
          runIndex += 1;
        }

        runCounts[runIndex] = 1;
        isWhite = !isWhite;
      }
      startX += 1;
    }

    // The row can end inside the last run, so a match reaching the final column is accepted here
    // with end = width - 1.
    if (runIndex != length - 1 || scoreRatio(runCounts, pattern, MAX_MATCH_RATIO) >= MAX_SCORE_THRESHOLD) {
      return null;
    }
    return new int[]{patternStart, startX - 1};
  }

  private static ResultPoint[] locateEdges(BitMatrix matrix, int matrixHeight, int matrixWidth, int startRow, int startColumn, int[] runWidths) {

    ResultPoint[] cornerPoints = new ResultPoint[4];

    boolean startFound = false;
    int[] runCounts = new int[runWidths.length];

    // Look for the pattern by scanning down
    int topRow = startRow;

    // The first hit is searched every SCAN_STEP rows, then refined upward row by row to the first
    // row where the pattern is still found.
    while (topRow < matrixHeight) {
      int[] runRange = scanRunRange(matrix, startColumn, topRow, matrixWidth, false, runWidths, runCounts);
      if (runRange != null) {
        // Found a start pattern...
        startFound = true;

        // Now move up while the pattern is still found in the row above
        while (topRow > 0) {
          int[] rangeAbove = scanRunRange(matrix, startColumn, topRow - 1, matrixWidth, false, runWidths, runCounts);
          if (rangeAbove == null) {
            break;
          }
          runRange = rangeAbove;
          topRow--;
        }

        // Update the top pattern...
        cornerPoints[0] = new ResultPoint(runRange[0], topRow);
        cornerPoints[1] = new ResultPoint(runRange[1], topRow);
        break;
      }
      topRow += SCAN_STEP;
    }

    // The row after the top row; the loop below follows the pattern down one row at a time.
    int bottomRow = topRow + 1;
    if (startFound) {
      // Follow the pattern down row by row
      int[] lastRange = new int[]{(int) cornerPoints[0].getX(), (int) cornerPoints[1].getX()};

      int noHitStreak = 0;
      while (bottomRow < matrixHeight) {
        int[] runRange = scanRunRange(matrix, lastRange[0], bottomRow, matrixWidth, false, runWidths, runCounts);
        // Both edges must move by less than MAX_EDGE_DRIFT (at most 4 pixels) from the last
        // matching row.
        if (runRange != null &&
            Math.abs(lastRange[0] - runRange[0]) < MAX_EDGE_DRIFT &&
            Math.abs(lastRange[1] - runRange[1]) < MAX_EDGE_DRIFT) {
          lastRange = runRange;
          noHitStreak = 0;
        } else {
          // This breaks on the 27th consecutive miss, with noHitStreak at 26.
          if (noHitStreak > MAX_GAP_ROWS) {
            break;
          }
          noHitStreak++;
        }
        bottomRow++;
      }
      // Steps back over the misses and the row where the loop stopped, leaving the last matching
      // row. If nothing matched below the top, this gives the top row, a height of 0.
      bottomRow -= noHitStreak + 1;

      cornerPoints[2] = new ResultPoint(lastRange[0], bottomRow);
      cornerPoints[3] = new ResultPoint(lastRange[1], bottomRow);
    }

    // When no start was found, topRow >= matrixHeight and bottomRow = topRow + 1, so the height is 1 and
    // the entries stay null.
    int patternHeight = bottomRow - topRow;
    if (patternHeight < MIN_PATTERN_ROWS) {

      // Too short patterns are not accepted, clear them again if found...
      for (int i = 0; i < 4; i++) {
        cornerPoints[i] = null;
      }
    }

    return cornerPoints;
  }

  private static ResultPoint[] locateCorners(BitMatrix matrix, int row, int startColumn) {

    int matrixHeight = matrix.getHeight();
    int matrixWidth = matrix.getWidth();

    ResultPoint[] cornerPoints = new ResultPoint[8];

    copyByIndex(cornerPoints,
        locateEdges(matrix, matrixHeight, matrixWidth, row, startColumn, pattern1Widths),
        leftReorder);
    // The second pattern is searched from the end of the first one
    if (cornerPoints[4] != null) {
      startColumn = (int) cornerPoints[4].getX();
      row = (int) cornerPoints[4].getY();
    }
    copyByIndex(cornerPoints,
        locateEdges(matrix, matrixHeight, matrixWidth, row, startColumn, pattern2Widths),
        rightReorder);

    return cornerPoints;
  }

  /**
   * Returns the mean absolute deviation per pixel, or infinity when there are fewer pixels than
   * units. Example: 34 pixels over 17 units gives 2 pixels per unit and a limit of 1.6; an 8-unit
   * run of 18 pixels deviates by 2 and is rejected.
   */
  private static float scoreRatio(int[] counts, int[] pattern, float maxRatio) {
    int totalCount = 0;
    int totalPattern = 0;
    int length = counts.length;
    for (int i = 0; i < length; i++) {
      totalCount += counts[i];
      totalPattern += pattern[i];
    }
    if (totalCount < totalPattern) {
      return Float.POSITIVE_INFINITY;
    }
    float unitBarWidth = totalCount / (float) totalPattern;
    float maxVariance = unitBarWidth * maxRatio;

    float totalVariance = 0.0f;
    for (int i = 0; i < length; i++) {
      float runCount = counts[i];
      float scaledPattern = pattern[i] * unitBarWidth;
      float variance;
      if (runCount > scaledPattern) {
        variance = runCount - scaledPattern;
      } else {
        variance = scaledPattern - runCount;
      }
      if (variance > maxVariance) {
        return Float.POSITIVE_INFINITY;
      }
      totalVariance += variance;
    }
    return totalVariance / totalCount;
  }
}
