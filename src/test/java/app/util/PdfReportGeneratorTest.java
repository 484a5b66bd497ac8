/*
 * Stores plans through ShowDatamatrixTest.storePlan, renders them with
 * PdfReportGenerator.generateNow and reads the PDF back with PDFBox. The checks cover page count,
 * the text on each page, the Data Matrix content per page and glyph positions. Native graphics
 * mode makes Robolectric draw the page images with real Android graphics.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.model.MedicationPlan;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.ShowDatamatrixTest;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Paging of the plan PDF: the 15-line budget per page and pages whose code does not fit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReportGeneratorTest {
    /**
     * The same application context is used to store plans and to generate their reports.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * The sections argument is the plan's XML body; the first id storePlan returns is the plan id.
     */
    PDDocument generate(String sections, int[] pages) throws Exception {
        return generate(ShowDatamatrixTest.storePlan(context, sections)[0], pages);
    }

    PDDocument generate(long planId, int[] pages) throws Exception {
        // The callback stores the document in an array, and result[0] is read on the next line, so
        // generateNow must call it before returning. The number of page images goes back through
        // pages[0]. The loaded PDF must be closed by the caller, which the tests do with
        // try-with-resources.
        PdfReportGenerator.ReportDocument[] result = new PdfReportGenerator.ReportDocument[1];
        new PdfReportGenerator(context, planId, document -> result[0] = document).generateNow();
        pages[0] = result[0].getImages().size();
        return Loader.loadPDF(result[0].getFile());
    }

    @Test
    public void fifteenLinesPerPageAndSectionHeaderRepeats() throws Exception {
        int[] images = new int[1];
        // Twenty entries in one section must produce two page images and two PDF pages.
        try (PDDocument pdf = generate("<S t=\"Abschnitt A\">" + ShowDatamatrixTest.meds(20, ShowDatamatrixTest.MED) + "</S>", images)) {
            assertEquals(2, images[0]);
            assertEquals(2, pdf.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(1);
            stripper.setEndPage(1);
            String first = stripper.getText(pdf);
            // header + 14 entries fill the first page's 15 lines
            assertTrue(first.contains("Seite 1 von 2") && first.contains("Diabetes13") && !first.contains("Diabetes14"));
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            String second = stripper.getText(pdf);
            // The second page repeats the section header "Abschnitt A" above its entries.
            assertTrue(second, second.contains("Seite 2 von 2") && second.contains("Abschnitt A") && second.contains("Diabetes14"));
            // decodeCode counts pages from 0, so index 1 is the second page, and its code holds
            // the last entry, Diabetes19.
            assertTrue(ShowDatamatrixTest.decodeCode(pdf, 1).contains("r=\"Diabetes19\""));
        }
    }

    @Test
    public void pageWhoseCodeDoesNotFitIsSplit() throws Exception {
        // Repeating the hint makes each entry's text long enough for ten entries to overflow a
        // single code.
        String hint = "Bitte immer zur gleichen Tageszeit mit reichlich Wasser einnehmen und nicht mit Milchprodukten kombinieren. ".repeat(2);
        // The %d sits right after the hint, so each entry's i attribute ends in its number, which
        // the final loop looks for.
        String med = "<M f=\"TAB\" m=\"1\" du=\"1\" i=\"" + hint + "%d\"><W w=\"Metformin\" s=\"500 mg\"/></M>";
        int[] images = new int[1];
        // 10 entries fit the line budget of one page, but not one Data Matrix code
        try (PDDocument pdf = generate("<S>" + ShowDatamatrixTest.meds(10, med) + "</S>", images)) {
            // The page is split into more than one image, and there are as many PDF pages as
            // images.
            assertTrue(images[0] > 1);
            assertEquals(images[0], pdf.getNumberOfPages());
            // The codes of all pages are joined, and each of the 10 entries must appear in one of
            // them.
            StringBuilder codes = new StringBuilder();
            for (int page = 0; page < images[0]; page++) {
                codes.append(ShowDatamatrixTest.decodeCode(pdf, page));
            }
            for (int i = 0; i < 10; i++) {
                assertTrue(codes.toString().contains("kombinieren. " + i + "\""));
            }
        }
    }

    @Test
    public void longNameWrapsOnceAndDoseStaysInItsQuarterCell() throws Exception {
        // The morning dose "10 ml" is longer than the other dose cells.
        long planId = ShowDatamatrixTest.storePlan(context, "<S><M f=\"TAB\" m=\"10 ml\" du=\"1\"><W w=\"Metformin\" s=\"500 mg\"/></M></S>")[0];
        MedicationDbHelper db = MedicationDbHelper.getInstance(context);
        MedicationPlan plan = db.getPlan(planId);
        plan.setPatientTitle("Prof. Dr. med.");
        plan.setPatientFirstname("Anna-Maria Luise");
        plan.setPatientSuffix("Freifrau");
        plan.setPatientPreface("von der");
        plan.setPatientLastname("Oberhausen");
        // The long title, first name, suffix, preface and last name make the patient name wrap.
        db.updatePlan(plan, false);
        try (PDDocument pdf = generate(planId, new int[1])) {
            // each glyph of the page in drawing order
            List<TextPosition> glyphs = new ArrayList<>();
            StringBuilder drawn = new StringBuilder();
            // Records every glyph in drawing order, so an index into drawn points at the matching
            // glyph when each glyph carries one character.
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void processTextPosition(TextPosition text) {
                    glyphs.add(text);
                    drawn.append(text.getUnicode());
                }
            };
            // getText runs the overridden callback over every page.
            stripper.getText(pdf);
            // the name passes 37 characters at "Freifrau": the rest of it follows on the same second line
            assertEquals(glyphs.get(drawn.indexOf("Freifrau")).getYDirAdj(), glyphs.get(drawn.indexOf("Oberhausen")).getYDirAdj(), 0.1f);
            // the morning dose ends before the noon dose "0" starts
            TextPosition end = glyphs.get(drawn.indexOf("ml0") + 1);
            // "ml0" points at the "m" of "10 ml". Index +1 is its last glyph "l", and index +2 is
            // the noon "0". The right edge of "l" must not pass the left edge of "0".
            assertTrue(end.getXDirAdj() + end.getWidthDirAdj() <= glyphs.get(drawn.indexOf("ml0") + 2).getXDirAdj());
        }
    }
}
