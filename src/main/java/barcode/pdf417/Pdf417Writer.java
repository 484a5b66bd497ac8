/*
 * Encodes text into a PDF417 BitMatrix with ZXing's PDF417 encoder. encode checks the format,
 * applies any hints and defaults to a 30-pixel margin. buildMatrix then renders at error
 * correction level 2 and turns the symbol to match the box's orientation. It picks the largest
 * integer scale that fits and copies the modules inside the margin.
 */
package barcode.pdf417;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * This class can create a PDF417 barcode.
 */
public final class Pdf417Writer implements Writer {

  private static BitMatrix buildMatrix(PDF417 encoder, String data, int width, int height, int margin) throws WriterException {
    encoder.generateBarcodeLogic(data, 2);
    byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(2, 8);
    byte[][] rotated = originalScale;
    // Rotates when exactly one of the box and the symbol is taller than it is wide; the base
    // matrix uses scale 2 horizontally and 8 vertically.
    boolean rotate = ((height > width) ^ (rotated[0].length < rotated.length));
    if (rotate) {
      rotated = rotate(originalScale);
    }

    // Largest integer factor that fits both sides: a 200-by-60 matrix in a 600-by-300 box gives
    // min(3, 5) = 3, and the symbol is regenerated at 6 by 24.
    int scale = width / rotated[0].length;
    int heightScale = height / rotated.length;
    if (scale >= heightScale) {
      scale = heightScale;
    }

    // A factor of 0 or 1, when the box is less than twice the base matrix in either dimension,
    // keeps the base matrix.
    if (scale > 1) {
      originalScale = encoder.getBarcodeMatrix().getScaledMatrix(scale * 2, scale * 8);
      if (rotate) {
        originalScale = rotate(originalScale);
      }
      return fillMatrix(originalScale, margin);
    }
    return fillMatrix(rotated, margin);
  }

  private static BitMatrix fillMatrix(byte[][] scaledMatrix, int margin) {
    BitMatrix encoded = new BitMatrix(scaledMatrix[0].length + 2 * margin, scaledMatrix.length + 2 * margin);
    encoded.clear();
    // Rows are written bottom-up, so the first matrix row lands just above the bottom margin.
    int outRow = encoded.getHeight() - margin - 1;
    for (int i = 0; i < scaledMatrix.length; i++) {
      byte[] row = scaledMatrix[i];
      for (int j = 0; j < scaledMatrix[0].length; j++) {
        if (row[j] == 1) {
          encoded.set(j + margin, outRow);
        }
      }
      outRow--;
    }
    return encoded;
  }

  /**
   * Turns the matrix 90 degrees clockwise: a 2-by-3 input becomes 3-by-2, and input[0][2] moves to
   * rotated[2][1].
   */
  private static byte[][] rotate(byte[][] input) {
    byte[][] rotated = new byte[input[0].length][input.length];
    for (int ii = 0; ii < input.length; ii++) {
      int inverseII = input.length - ii - 1;
      for (int jj = 0; jj < input[0].length; jj++) {
        rotated[jj][inverseII] = input[ii][jj];
      }
    }
    return rotated;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
    if (format != BarcodeFormat.PDF_417) {
      throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
    }
    PDF417 enc = new PDF417();

    int margin = 30;

    // Each hint is cast to its expected type, so a wrongly typed value throws ClassCastException;
    // CHARACTER_SET must be a charset name given as a String.
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
        enc.setCompact(((Boolean) hints.get(EncodeHintType.PDF417_COMPACT)));
      }
      if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
        enc.setCompaction(((Compaction) hints.get(EncodeHintType.PDF417_COMPACTION)));
      }
      if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
        Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
        enc.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
      }

      if (hints.containsKey(EncodeHintType.MARGIN)) {
        margin = ((Number) hints.get(EncodeHintType.MARGIN)).intValue();
      }
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        enc.setEncoding(Charset.forName((String) hints.get(EncodeHintType.CHARACTER_SET)));
      }
    }

    return buildMatrix(enc, contents, width, height, margin);
  }

}
