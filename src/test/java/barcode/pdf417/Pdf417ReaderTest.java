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

  private static BinaryBitmap bitmap(BitMatrix m) {
    int w = m.getWidth(), h = m.getHeight();
    int[] pixels = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        pixels[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
  }

  @Test
  public void writtenCodeReadsBackAlsoTurned() throws Exception {
    String text = "Hallo PDF417 1234567890";
    BitMatrix m = new Pdf417Writer().encode(text, BarcodeFormat.PDF_417, 400, 200);
    assertEquals(300, m.getWidth());
    assertEquals(124, m.getHeight());

    Result r = new Pdf417Reader().decode(bitmap(m));
    assertEquals(text, r.getText());
    assertEquals(BarcodeFormat.PDF_417, r.getBarcodeFormat());
    assertEquals("2", r.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    assertNotNull(r.getResultMetadata().get(ResultMetadataType.PDF417_EXTRA_METADATA));

    m.rotate180();
    assertEquals(text, new Pdf417Reader().decode(bitmap(m)).getText());

    try {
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
    BitMatrix m = new Pdf417Writer().encode("Grüße", BarcodeFormat.PDF_417, 400, 200, hints);
    assertEquals(260, m.getWidth());
    assertEquals(68, m.getHeight());
    assertEquals("Grüße", new Pdf417Reader().decode(bitmap(m), null).getText());
  }
}
