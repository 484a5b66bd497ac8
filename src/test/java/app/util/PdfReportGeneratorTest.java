package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cynorex.papp.ShowDatamatrixTest;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Paging of the plan PDF: the 15-line budget per page and pages whose code does not fit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReportGeneratorTest {
    final Context context = RuntimeEnvironment.getApplication();

    PDDocument generate(String sections, int[] pages) throws Exception {
        long planId = ShowDatamatrixTest.storePlan(context, sections)[0];
        PdfReportGenerator.ReportDocument[] result = new PdfReportGenerator.ReportDocument[1];
        new PdfReportGenerator(context, planId, document -> result[0] = document).generateNow();
        pages[0] = result[0].getImages().size();
        return Loader.loadPDF(result[0].getFile());
    }

    @Test
    public void fifteenLinesPerPageAndSectionHeaderRepeats() throws Exception {
        int[] images = new int[1];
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
            assertTrue(second, second.contains("Seite 2 von 2") && second.contains("Abschnitt A") && second.contains("Diabetes14"));
            assertTrue(ShowDatamatrixTest.decodeCode(pdf, 1).contains("r=\"Diabetes19\""));
        }
    }

    @Test
    public void pageWhoseCodeDoesNotFitIsSplit() throws Exception {
        String hint = "Bitte immer zur gleichen Tageszeit mit reichlich Wasser einnehmen und nicht mit Milchprodukten kombinieren. ".repeat(2);
        String med = "<M f=\"TAB\" m=\"1\" du=\"1\" i=\"" + hint + "%d\"><W w=\"Metformin\" s=\"500 mg\"/></M>";
        int[] images = new int[1];
        // 10 entries fit the line budget of one page, but not one Data Matrix code
        try (PDDocument pdf = generate("<S>" + ShowDatamatrixTest.meds(10, med) + "</S>", images)) {
            assertTrue(images[0] > 1);
            assertEquals(images[0], pdf.getNumberOfPages());
            StringBuilder codes = new StringBuilder();
            for (int page = 0; page < images[0]; page++) {
                codes.append(ShowDatamatrixTest.decodeCode(pdf, page));
            }
            for (int i = 0; i < 10; i++) {
                assertTrue(codes.toString().contains("kombinieren. " + i + "\""));
            }
        }
    }
}
