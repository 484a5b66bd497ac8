/*
 * Replaces PdfDocument under Robolectric. startPage hands the caller a real Canvas over a white
 * bitmap, finishPage records the page info together with that bitmap, and writeTo turns each
 * recorded pair into one PDF page with PDFBox. The two lists stay index-aligned, so each startPage
 * must be followed by its finishPage before the next page starts. writeTo sees only pages finished
 * before it is called.
 */
package com.cynorex.papp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of android.graphics.pdf.PdfDocument, which has no implementation under Robolectric (its natives
 * are missing): each page is drawn on a bitmap canvas (NATIVE graphics mode) and writeTo stores every page as an
 * image page of a PDF written with PDFBox. Register with @Config(shadows = ShadowPdfDocument.class).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  /**
   * Pages are rendered at two bitmap pixels per page unit. A 595 by 842 page becomes a 1190 by
   * 1684 bitmap, which writeTo draws back into a 595 by 842 box.
   */
  private static final int SCALE = 2;
  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
  private final List<Bitmap> bitmaps = new ArrayList<>();
  /**
   * Bitmap of the page opened by the latest startPage. finishPage stores whatever is here,
   * whichever Page object it is given.
   */
  private Bitmap current;

  /**
   * Left empty so that no native document is created; the lists of this shadow hold all its state.
   */
  @Implementation
  protected void __constructor__() {}

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws ReflectiveOperationException {
    current = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
    current.eraseColor(Color.WHITE);
    Canvas canvas = new Canvas(current);
    // The scale lets callers draw in page units while the bitmap holds SCALE times as many pixels
    // on each axis.
    canvas.scale(SCALE, SCALE);
    // Page's constructor is not public, so reflection builds the Page around this canvas and the
    // page's own info.
    Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
    page.setAccessible(true);
    return page.newInstance(canvas, info);
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    pages.add(page.getInfo());
    bitmaps.add(current);
  }

  @Implementation
  protected List<PdfDocument.PageInfo> getPages() {
    // Read-only view of the same list, so later finishPage calls show up in it.
    return Collections.unmodifiableList(pages);
  }

  @Implementation
  protected void close() {}

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    try (PDDocument doc = new PDDocument()) {
      for (int i = 0; i < pages.size(); i++) {
        PDRectangle size = new PDRectangle(pages.get(i).getPageWidth(), pages.get(i).getPageHeight());
        PDPage page = new PDPage(size);
        doc.addPage(page);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, and Android ignores the quality value for it. Each page image gets a
        // distinct name, page0, page1 and so on.
        bitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 100, png);
        PDImageXObject image = PDImageXObject.createFromByteArray(doc, png.toByteArray(), "page" + i);
        try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
          // The image fills the whole media box, which scales the doubled pixels back down to page
          // size.
          content.drawImage(image, 0, 0, size.getWidth(), size.getHeight());
        }
      }
      doc.save(out);
    }
  }
}
