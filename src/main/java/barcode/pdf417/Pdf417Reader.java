/*
 * Decodes PDF417 barcodes. PatternDetector locates candidate symbols, and ZXing's
 * PDF417ScanningDecoder decodes each point set into a Result. Each Result carries the text, raw
 * bytes, points and error correction level, plus ZXing's extra PDF417 metadata when present. Both
 * public decode methods request a single symbol and return the first result.
 */
package barcode.pdf417;

import com.google.zxing.common.DecoderResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import app.pattern.DetectionResult;
import app.pattern.PatternDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Pdf417Reader implements Reader {

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map hints) throws NotFoundException, FormatException, ChecksumException {
    Result[] results = decodeAll(image, hints, false /*multiple*/);
    // No result is reported as NotFoundException rather than as null.
    if (results == null || results.length == 0 || results[0] == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    return results[0];
  }

  private static Result[] decodeAll(BinaryBitmap image, Map hints, boolean multiple)
      throws NotFoundException, FormatException, ChecksumException {
    List results = new ArrayList();
    DetectionResult detectorResult =
        PatternDetector.detectPatterns(image, hints, multiple);

    for (ResultPoint[] points : (List<ResultPoint[]>) detectorResult.getPoints()) {
      // Points 4 to 7 are passed as the top-left, bottom-left, top-right and bottom-right corners,
      // and the two helpers supply the minimum and maximum codeword widths.
      DecoderResult decoderResult =
          PDF417ScanningDecoder.decode(detectorResult.getMatrix(), points[4], points[5], points[6], points[7],
           minDistance(points), maxDistance(points));

      // create result
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);

      // barcode metadata
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());

      // result metadata
      com.google.zxing.pdf417.PDF417ResultMetadata resultMetadata = (com.google.zxing.pdf417.PDF417ResultMetadata) (decoderResult.getOther());

      if (resultMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, resultMetadata);
      }

      results.add(result);
    }

    return (Result[]) results.toArray(new Result[results.size()]);
  }

  /**
   * Widest horizontal gap among four point pairs; the 6–2 and 7–3 pairs are scaled by 17/18 in
   * integer arithmetic. Gaps of 36, 40, 34 and 36 give max(36, 37, 34, 34) = 37.
   */
  private static int maxDistance(ResultPoint[] points) {
    return Math.max(Math.max(distanceOrZero(points[0], points[4]),
                             distanceOrZero(points[6], points[2]) * 17 / 18),
                    Math.max(distanceOrZero(points[1], points[5]), distanceOrZero(points[7], points[3]) * 17 / 18));
  }

  /**
   * Measures horizontal distance only, truncated to int; a missing point yields 0, so that pair
   * cannot exceed another in the maximum.
   */
  private static int distanceOrZero(ResultPoint first, ResultPoint second) {
    if (first == null || second == null) return 0;
    return (int) Math.abs(first.getX() - second.getX());
  }

  /**
   * Narrowest gap over the same pairs and scaling; the example gaps above give 34.
   */
  private static int minDistance(ResultPoint[] points) {
    return Math.min(Math.min(distanceOrMax(points[0], points[4]),
                             distanceOrMax(points[6], points[2]) * 17 / 18),
                    Math.min(distanceOrMax(points[1], points[5]), distanceOrMax(points[7], points[3]) * 17 / 18));
  }

  /**
   * A missing point yields Integer.MAX_VALUE, so Math.min passes over an unscaled pair with a
   * missing point when another pair is present.
   */
  private static int distanceOrMax(ResultPoint first, ResultPoint second) {
    if (first == null || second == null) return Integer.MAX_VALUE;
    return (int) Math.abs(first.getX() - second.getX());
  }

  @Override
  public void reset() {
    // nothing needed here
  }

}
