/*
 * Writes a ProgressMultipartEntity with two text fields and compares the bytes with the expected
 * multipart/form-data body, then checks UrlEncoder's default charset and its error on an unknown
 * one.
 */
package app.multipart;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressMultipartEntityTest {

  @Test
  public void writesFormDataAndReportsProgress() throws Exception {
    ProgressMultipartEntity entity = new ProgressMultipartEntity();
    entity.addPart("name", "Max");
    entity.addPart("msg", "Hallo Welt");
    List<Long> progress = new ArrayList<>();
    entity.setListener((transferred, total) -> progress.add(transferred));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    entity.writeTo(out);

    String type = entity.getContentType();
    assertTrue(type, type.startsWith("multipart/form-data; boundary="));
    // The boundary is everything after the first '=' of the content type; each delimiter prefixes
    // it with two dashes, and the body ends with the boundary plus "--".
    String b = "--" + type.substring(type.indexOf('=') + 1);
    String part = "%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n%s\r\n";
    assertEquals(String.format(part, b, "name", "Max") + String.format(part, b, "msg", "Hallo Welt") + b + "--\r\n",
        out.toString("UTF-8"));
    // The content length matches the written bytes, and the last progress report equals the full
    // size.
    assertEquals(out.size(), entity.getContentLength());
    assertEquals(Long.valueOf(out.size()), progress.get(progress.size() - 1));
  }

  @Test
  public void urlEncodingDefaultsToLatin1() {
    // A null charset means Latin-1: the space becomes +, & becomes %26 and ä the single byte %E4.
    assertEquals("a+b%26%E4", UrlEncoder.urlEncode("a b&ä", null));
    assertThrows(IllegalArgumentException.class, () -> UrlEncoder.urlEncode("a", "kein-zeichensatz"));
  }
}
