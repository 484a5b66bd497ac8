/*
 * Encodes text with Pdf417Writer, paints the resulting BitMatrix into an ARGB pixel array and
 * decodes it again with Pdf417Reader through ZXing's HybridBinarizer. The first test checks the
 * round trip, the result's metadata, a copy turned by 180 degrees and a blank image. The second
 * test passes margin, row and column limits and a character set as encode hints and checks that
 * they change the size and keep non-ASCII text intact.
 */
package barcode.pdf417;

import static org.junit.Assert.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.encoder.Dimensions;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class Pdf417ReaderTest {

  /**
   * Set modules become opaque black and clear ones opaque white, stored row by row at index y *
   * width + x, so with width 300 the module at x = 5, y = 2 lands at index 605.
   */
  private static BinaryBitmap bitmap(BitMatrix matrix) {
    int width = matrix.getWidth(), height = matrix.getHeight();
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
  }

  @Test
  public void writtenCodeReadsBackAlsoTurned() throws Exception {
    String text = "Hallo PDF417 1234567890";
    BitMatrix matrix = new Pdf417Writer().encode(text, BarcodeFormat.PDF_417, 400, 200);
    // The writer does not fill the requested 400x200 box, and these pinned sizes catch any change
    // in how it scales the symbol.
    assertEquals(300, matrix.getWidth());
    assertEquals(124, matrix.getHeight());

    Result result = new Pdf417Reader().decode(bitmap(matrix));
    assertEquals(text, result.getText());
    assertEquals(BarcodeFormat.PDF_417, result.getBarcodeFormat());
    assertEquals("2", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    assertNotNull(result.getResultMetadata().get(ResultMetadataType.PDF417_EXTRA_METADATA));

    // rotate180 turns the matrix in place, so the second decode reads the same symbol upside down.
    matrix.rotate180();
    assertEquals(text, new Pdf417Reader().decode(bitmap(matrix)).getText());

    try {
      // An all-clear 50x50 matrix holds no symbol; fail() is reached only if decode returns
      // instead of throwing NotFoundException.
      new Pdf417Reader().decode(bitmap(new BitMatrix(50, 50)));
      fail();
    } catch (NotFoundException expected) {
    }
  }

  @Test
  public void hintsSetMarginDimensionsAndCharset() throws Exception {
    Map<EncodeHintType, Object> hints = new HashMap<>();
    hints.put(EncodeHintType.MARGIN, 10);
    hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(2, 10, 3, 30));
    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
    // The hints change the size to 260x68, and the UTF-8 character set must bring the umlaut and
    // the ß back unchanged.
    BitMatrix matrix = new Pdf417Writer().encode("Grüße", BarcodeFormat.PDF_417, 400, 200, hints);
    assertEquals(260, matrix.getWidth());
    assertEquals(68, matrix.getHeight());
    assertEquals("Grüße", new Pdf417Reader().decode(bitmap(matrix), null).getText());
  }
}
