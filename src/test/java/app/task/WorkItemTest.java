/*
 * Checks WorkItem.forNode, which wraps a PDF annotation dictionary in a class chosen by its
 * /Subtype name. It also checks the accessors for appearance streams, properties and the page
 * link. Test dictionaries are PDFBox COSDictionary objects wrapped in PdfDictionary, so changes
 * made through WorkItem can be read back from the underlying COS objects.
 */
package app.task;

import static org.junit.Assert.*;

import pdf.PdfName;
import pdf.PdfPage;
import pdf.PdfDictionary;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

public class WorkItemTest {

  /**
   * Builds a minimal annotation that has only /Subtype set.
   */
  private static COSDictionary annot(String subtype) {
    COSDictionary d = new COSDictionary();
    d.setName(COSName.SUBTYPE, subtype);
    return d;
  }

  @Test
  public void forNodePicksTheClassBySubtype() {
    // Pairs of subtype name and expected simple class name. Unknown "Foo" falls back to
    // DefaultWorkItem, and Highlight, Underline, StrikeOut and Squiggly all map to DefaultedItem.
    String[] cases = {
        "Link", "ConfirmDialogs", "Popup", "MarkedItem", "Widget", "TrackedItem", "Screen", "QueuedItem",
        "3D", "CompletedItem", "Highlight", "DefaultedItem", "Underline", "DefaultedItem",
        "StrikeOut", "DefaultedItem", "Squiggly", "DefaultedItem", "Caret", "SubmittedItem",
        "Text", "PendingItem", "Sound", "ReturnedItem", "Stamp", "TransferredItem",
        "FileAttachment", "ExpiredItem", "Ink", "ResolvedItem", "PrinterMark", "DraftItem",
        "TrapNet", "VerifiedItem", "FreeText", "ArchivedItem", "Square", "SignedItem",
        "Circle", "ScheduledItem", "Line", "LockedItem", "Polygon", "OpenItem", "PolyLine", "ClosedItem",
        "Redact", "PausedItem", "Watermark", "AssignedItem", "Foo", "DefaultWorkItem"};
    for (int i = 0; i < cases.length; i += 2) {
      PdfDictionary node = new PdfDictionary(annot(cases[i]));
      // through an indirect reference: unwrapped first
      WorkItem item = WorkItem.forNode(i == 0 ? node.getIndirectReference() : node);
      assertEquals(cases[i], cases[i + 1], item.getClass().getSimpleName());
      // getKind returns the /Subtype name unchanged, whichever class was chosen.
      assertEquals(cases[i], node.getAsName(PdfName.Subtype), item.getKind());
    }
    // A name object instead of a dictionary gives null.
    assertNull(WorkItem.forNode(PdfName.Subtype));
  }

  @Test
  public void appearancesPropertiesAndPage() throws Exception {
    // The appearance dictionary has N and D as dictionaries but R as a name, so R cannot be
    // returned as an appearance.
    COSDictionary annotation = annot("Widget"), appearances = new COSDictionary(), normal = new COSDictionary();
    appearances.setItem(COSName.N, normal);
    appearances.setItem(COSName.D, new COSDictionary());
    appearances.setName(COSName.R, "NotADict");
    annotation.setItem(COSName.AP, appearances);
    WorkItem item = WorkItem.forNode(new PdfDictionary(annotation));

    // Writing through the returned wrapper changes the same normal dictionary; markedState reads
    // back as the string "Marked".
    item.getNormalAppearance().put(PdfName.Contents, WorkItem.markedState);
    assertEquals("Marked", normal.getString(COSName.CONTENTS));
    assertNotNull(item.getDownAppearance());
    assertNull(item.getRolloverAppearance());
    // Without /AP the normal appearance is null.
    assertNull(WorkItem.forNode(new PdfDictionary(annot("Widget"))).getNormalAppearance());

    // setProperty returns the item itself for chaining and writes straight into the annotation
    // dictionary.
    assertSame(item, item.setProperty(PdfName.Contents, WorkItem.rejectedState));
    assertEquals("Rejected", annotation.getString(COSName.CONTENTS));

    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      PdfPage pageItem = new PdfPage(page);
      // setPage keeps the wrapper in the page field and sets /P to an indirect object that
      // resolves to the page's dictionary.
      item.setPage(pageItem);
      assertSame(pageItem, item.page);
      assertSame(page.getCOSObject(), ((COSObject) annotation.getItem(COSName.P)).getObject());
    }
  }
}
