/*
 * Builds a landscape A4 PDF medication plan for one record, either on a worker thread or on the
 * caller's thread. The job loads the printable entries and packs them into pages under a per-page
 * line budget that starts at 15, inserting section header entries as it goes. It then asks
 * renderPages to encode each page's data string as a Data Matrix bitmap. When one page's data does
 * not fit, that page's budget drops to its measured size minus one and the packing repeats. The
 * finished run fills a ReportDocument, writePdf draws each page from the shared codeImages list
 * and the page lists, and the optional callback receives the document.
 */
package app.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import pdfgeom.Rectangle;

import pdf.PdfWriter;

import pdfcanvas.PdfCanvas;

import com.google.zxing.common.BitMatrix;

import app.info.TrackInfo;
import app.model.MedicationEntry;
import app.model.MedicationPlan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pdfcolor.RgbColor;

/**
 * Holds the fonts, record id, worker threads and results for one report; the same instance can run
 * its job more than once, and each run replaces document and refills codeImages.
 */
public class PdfReportGenerator {
    private final Context context;
    private final long recordId;
    /**
     * One bitmap per page, in page order. renderPages clears and refills it on every packing pass,
     * and the fallback branch replaces it with copies of one image. writePdf reads it by page
     * index, so it must hold at least as many bitmaps as there are pages.
     */
    List codeImages = new ArrayList();
    /**
     * Stays null if its load throws, because the constructor only logs the IOException; a failure
     * on one font also skips the loads after it.
     */
    private pdffont.PdfFont regular;
    private pdffont.PdfFont bold;
    private pdffont.PdfFont narrowBold;
    /**
     * Read by the job only at the start of each packing pass, so a run that is already on its last
     * pass still writes the PDF and calls the callback.
     */
    private boolean cancelled;
    /**
     * Replaced by a new ReportDocument once a run finishes packing; before that, getDocument
     * returns this initial one, whose name and text lines are null.
     */
    private ReportDocument document = new ReportDocument();
    /**
     * Built once in the constructor around job and started by start; later runs go through rerun
     * instead.
     */
    private final Thread worker;
    private Thread rerun;
    private final Runnable job;
    private final Paint paint = new Paint(Color.BLACK);
    /**
     * Applied to the strokes and the text these methods draw; the table header fill uses its own
     * color.
     */
    pdfcolor.PdfColor color = pdfcolor.WebColors.fromHex("#000000");

    /**
     * Called once at the end of each run that is not cancelled, on the thread that ran the job,
     * with that run's document.
     */
    public interface ReportCallback {
        void onReportGenerated(ReportDocument document);
    }

    /**
     * Result of one run: the PDF name, the per-page code bitmaps and the per-page data strings.
     * Its setters are private, so only the enclosing generator fills it.
     */
    public class ReportDocument {
        private String name;
        private List images = new ArrayList();
        /**
         * Per-page data strings from buildXmlList in page order; null until a run sets them.
         */
        private List textLines;

        /**
         * Stores the list itself rather than a copy; the job passes codeImages, so a later run's
         * clear and refill shows up in a document handed out earlier.
         */
        private void setImages(List list) {
            this.images = list;
        }

        private void setName(String name) {
            this.name = name;
        }

        private void setTextLines(List list) {
            this.textLines = list;
        }

        public List getImages() {
            return this.images;
        }

        /**
         * Resolves the path anew on each call under the app's files directory; if setName has not
         * run yet, the null name yields a file named "null.pdf".
         */
        public File getFile() {
            // Kept out of pdfDirectory, whose cleanup deletes files older than five minutes.
            File pdfDirectory = new File(PdfReportGenerator.this.context.getFilesDir(), "report");
            // Creates the directory on first use; on later calls it already exists and mkdirs
            // simply returns false.
            pdfDirectory.mkdirs();
            return new File(pdfDirectory, getName() + ".pdf");
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Loads the three fonts and builds job and worker, but starts nothing; work begins only with
     * start, generateNow or regenerate.
     */
    public PdfReportGenerator(Context context, long recordId, ReportCallback resultCallback) {
        this.context = context;
        this.recordId = recordId;
        try {
            this.regular = pdffont.FontLoader.load("assets/noto_sans_regular.ttf", true);
            this.bold = pdffont.FontLoader.load("assets/noto_sans_bold.ttf", true);
            this.narrowBold = pdffont.FontLoader.load("assets/pt_sans_narrow_bold.ttf", true);
        } catch (IOException e) {
            // Construction continues after a failed load, leaving that font and every font loaded
            // after it null.
            AppLog.printException(e);
        }
        this.job = new Runnable() {
            // Runs one full generation: pack, encode, retry with smaller budgets, then write the
            // PDF and report.
            public void run() {
                List<MedicationEntry> entries = MedicationDbHelper.getInstance(context).getPrintableMeds(recordId);
                // One budget slot per entry, each starting at 15 measured lines; slot i applies to
                // page i in every pass.
                List pageLimits = new ArrayList();
                List pages = new ArrayList();
                // Start value for lastSection, so the first entry with a non-empty section title
                // counts and gets a header row.
                String noSection = "";
                for (int i = 0; i < entries.size(); i++) {
                    pageLimits.add(Integer.valueOf(15));
                }
                int done = 0;
                // Each pass repacks all entries with the current budgets. The loop ends when every
                // page's data encodes, or when the fallback images have been set after an encoding
                // error or a page that cannot shrink further.
                while (done == 0) {
                    if (PdfReportGenerator.this.cancelled) {
                        return;
                    }
                    // Packing restarts from a single empty page on each pass, discarding the
                    // previous split.
                    pages.clear();
                    pages.add(new ArrayList());
                    int page = 0;
                    String lastSection = noSection;
                    for (MedicationEntry medicationEntry : entries) {
                        // Only the current page's budget is consulted; an entry that overflows
                        // starts the next page without being checked against that page's own
                        // budget.
                        int limit = ((Integer) pageLimits.get(page)).intValue();
                        int entrySize = measureEntry(medicationEntry, lastSection);
                        // Example: with a limit of 15, a page measuring 14 lines and an entry in
                        // the same section that has more info (2 lines) gives 16 > 15, so the
                        // entry moves to a new page.
                        if (measureGroup((List) pages.get(page)) + entrySize > limit) {
                            page++;
                            if (pages.size() <= page) {
                                pages.add(new ArrayList());
                            }
                            // A page break repeats the entry's non-empty section title as a header
                            // on the new page, even when the section did not change. A section
                            // change inside a page adds a header in the else branch, also when the
                            // new title is empty.
                            if (!"".equals(medicationEntry.getSectionTitle())) {
                                ((List) pages.get(page)).add(MedicationEntry.createSectionHeader(medicationEntry.getSectionTitle(), recordId));
                            }
                        } else if (!lastSection.equals(medicationEntry.getSectionTitle())) {
                            ((List) pages.get(page)).add(MedicationEntry.createSectionHeader(medicationEntry.getSectionTitle(), recordId));
                        }
                        ((List) pages.get(page)).add(medicationEntry);

                        // Remembered for the next entry's measurement and for the header decision.
                        lastSection = medicationEntry.getSectionTitle();
                    }
                    // -1: every page got its data matrix, -2: encoding failed, else the page whose data did not fit
                    int failedPage = PdfReportGenerator.this.renderPages(pages, false);
                    // Success sets done, and continue re-tests the loop condition and leaves.
                    if (failedPage == -1) {
                        done = 1;
                        continue;
                    }
                    if (failedPage != -2) {
                        // The failed page's measured line count minus one becomes its new budget.
                        // Example: a page measuring 14 lines whose data overflows gets a budget of
                        // 13, so on the next pass at least one of its entries moves to later
                        // pages.
                        int reducedLimit = measureGroup((List) pages.get(failedPage)) - 1;
                        // A page that still fails while holding a single line, or an encoding
                        // error (-2), ends the retries with the fallback image on every page.
                        if (reducedLimit > 0) {
                            // Only the failed page's slot changes; the other pages keep their
                            // budgets for the next pass.
                            pageLimits.set(failedPage, Integer.valueOf(reducedLimit));
                            continue;
                        }
                    }
                    // Every page gets the same decoded fallback bitmap, so the image count still
                    // matches the page count that writePdf walks through.
                    PdfReportGenerator.this.codeImages.clear();
                    PdfReportGenerator.this.codeImages.addAll(java.util.Collections.nCopies(pages.size(), BitmapFactory.decodeResource(context.getResources(), R.drawable.plan_fallback)));
                    break;
                }
                // Created only after packing settles, so during a run getDocument still returns
                // the previous document.
                PdfReportGenerator.this.document = PdfReportGenerator.this.new ReportDocument();
                PdfReportGenerator.this.document.setImages(PdfReportGenerator.this.codeImages);
                // Rebuilt from the final page split and stored with the document beside the
                // images.
                PdfReportGenerator.this.document.setTextLines(PdfReportGenerator.this.getRecord().buildXmlList(pages));
                // Names the document after the app name and writes the PDF; this must come after
                // the document is replaced, because writePdf takes its file path from the current
                // document.
                PdfReportGenerator.this.generate(context.getString(R.string.app_name), pages);
                if (resultCallback != null) {
                    resultCallback.onReportGenerated(PdfReportGenerator.this.document);
                }
            }

            // Counts the printed lines an entry needs: 1 for its row, plus 1 when it has more info
            // (the side note row), plus 1 when its section differs from the previous one (the
            // header row), plus 1 when the active agent holds exactly two newlines. Example: new
            // section, more info present and agent text "a\nb\nc" gives 4.
            private int measureEntry(MedicationEntry medicationEntry, String previousSection) {
                int lines = AppUtils.isNotBlank(medicationEntry.getMoreInfo()) ? 2 : 1;
                if (!previousSection.equals(medicationEntry.getSectionTitle())) {
                    lines++;
                }
                return AppUtils.countOccurrences(medicationEntry.getActiveAgent(), "\n") == 2 ? lines + 1 : lines;
            }

            private int measureGroup(List list) {
                int lines = 0;
                String previousSection = "";
                for (Object item : list) {
                    if (!((MedicationEntry) item).isSectionHeader()) {
                        lines += measureEntry((MedicationEntry) item, previousSection);
                        previousSection = ((MedicationEntry) item).getSectionTitle();
                    }
                }
                return lines;
            }
        };
        this.worker = new Thread(this.job);
    }

    /**
     * Reads the plan from the database on every call, so the job, renderPages, generate and
     * isLegacyOutput each trigger their own read. Only when isLegacyRecord says so are the creator
     * fields overwritten with the stored pharmacy info.
     */
    public MedicationPlan getRecord() {
        MedicationPlan medicationPlan = MedicationDbHelper.getInstance(this.context).getPlan(this.recordId);
        if (isLegacyRecord(medicationPlan)) {
            TrackInfo pharmacyInfo = AppPreferences.getInstance(this.context).loadPharmacyInfo();
            medicationPlan.setCreatorName(pharmacyInfo.getName());
            medicationPlan.setCreatorStreet(pharmacyInfo.getStreet());
            medicationPlan.setCreatorPLZ(pharmacyInfo.getPostalCode());
            medicationPlan.setCreatorTown(pharmacyInfo.getCity());
            medicationPlan.setCreatorPhone(pharmacyInfo.getPhone());
            medicationPlan.setCreatorMail(pharmacyInfo.getEmail());
        }
        return medicationPlan;
    }

    private void resetPaint() {
        this.paint.setColor(Color.BLACK);
        this.paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Writes one landscape A4 page per page list: title box, header and code image first, then the
     * table rows, then the footer.
     */
    private void writePdf(MedicationPlan medicationPlan, List pages, List images) throws FileNotFoundException {
        resetPaint();
        // The target file comes from the current document's name, which generate sets just before
        // this call.
        File file = getDocument().getFile();
        pdf.PdfDocument pdfFile = new pdf.PdfDocument(new PdfWriter(file));
        int size = pages.size();
        // Counts from 1 for the page label, while the image lookup uses its value from before the
        // increment, starting at index 0.
        int pageNumber = 0;
        for (List page : (List<List>) pages) {
            Bitmap bitmap = (Bitmap) images.get(pageNumber);
            pageNumber++;
            // Rotating A4 gives the landscape page that the PrintLayout coordinates are laid out
            // for.
            pdf.PdfPage pdfPage = pdfFile.addNewPage(pdfgeom.PageSize.A4.rotate());
            PdfCanvas canvas = new PdfCanvas(pdfPage);
            drawPage(canvas, pageNumber, size, medicationPlan, bitmap);
            drawItemsTable(canvas, page);
            drawFooter(canvas);
        }
        pdfFile.close();
    }

    /**
     * Only FileNotFoundException from writing is caught and logged; any other exception propagates
     * to the thread that runs the job, and the callback is then not reached.
     */
    private void generate(String name, List pages) {
        this.document.setName(name);
        try {
            writePdf(getRecord(), pages, this.codeImages);
        } catch (FileNotFoundException e) {
            AppLog.printException(e);
        }
    }

    /**
     * Draws the patient and creator box between secondColumnX and thirdColumnX. The top row holds
     * the label, the name and the birth date; remarks stack right-aligned below them; the creator
     * block and the print date sit at the bottom.
     */
    private void drawHeader(PdfCanvas canvas, MedicationPlan medicationPlan) {
        // Here y grows upward: the name row hangs below headerTopY and the creator block stacks up
        // from headerBottomY.
        canvas.rectangle(PrintLayout.secondColumnX, PrintLayout.headerTopY, PrintLayout.thirdColumnX - PrintLayout.secondColumnX, PrintLayout.headerBottomY - PrintLayout.headerTopY).setStrokeColor(this.color).stroke();
        float nameSize = 14.0f;
        // The label is drawn at the box's left; drawDescription starts the name right after this
        // label's width.
        drawTextLines(canvas, PrintLayout.forLabel, PrintLayout.secondColumnX + PrintLayout.strokeWidth, (PrintLayout.headerTopY - lineHeight(this.regular, nameSize)) - PrintLayout.strokeWidthThin, nameSize, false);
        drawDescription(canvas, medicationPlan);
        // The x position uses the width of label plus date, so the pair ends at the right edge;
        // the date is then drawn bold over the right-hand part at its own width.
        drawTextLines(canvas, PrintLayout.birthDateLabel, (PrintLayout.thirdColumnX - PrintLayout.strokeWidth) - this.regular.textWidth(PrintLayout.birthDateLabel + medicationPlan.getPatientBirthdate(), 14.0f), (PrintLayout.headerTopY - lineHeight(this.regular, nameSize)) - PrintLayout.strokeWidthThin, nameSize, false);
        drawTextLines(canvas, medicationPlan.getPatientBirthdate(), (PrintLayout.thirdColumnX - PrintLayout.strokeWidth) - this.regular.textWidth(medicationPlan.getPatientBirthdate(), 14.0f), (PrintLayout.headerTopY - lineHeight(this.bold, nameSize)) - PrintLayout.strokeWidthThin, nameSize, true);
        drawRemarks(canvas, medicationPlan);
        String printDate = PrintLayout.printedOnLabel + currentDateString();
        float infoSize = 12.0f;
        float bottomLine = PrintLayout.headerBottomY + PrintLayout.strokeWidthThin;
        float printDateWidth = this.regular.textWidth(printDate, infoSize);
        drawTextLines(canvas, printDate, (PrintLayout.thirdColumnX - printDateWidth) - PrintLayout.strokeWidth, bottomLine, infoSize, false);
        // Row pitch for the creator block: one 12 pt line height plus the thin-stroke gap.
        float infoLineHeight = lineHeight(this.regular, infoSize) + PrintLayout.strokeWidthThin;
        // The creator block takes five rows above headerBottomY, row 4 at the top down to row 0 for
        // the mail line. The print date shares row 0 on the right.
        drawTextLines(canvas, PrintLayout.printedByLabel, PrintLayout.secondColumnX + PrintLayout.strokeWidth, PrintLayout.headerBottomY + PrintLayout.strokeWidthThin + (infoLineHeight * 4.0f), infoSize, false);
        drawTextLines(canvas, medicationPlan.getCreatorName(), PrintLayout.secondColumnX + PrintLayout.strokeWidth, PrintLayout.headerBottomY + PrintLayout.strokeWidthThin + (infoLineHeight * 3.0f), infoSize, false);
        drawTextLines(canvas, medicationPlan.getCreatorAddress(), PrintLayout.secondColumnX + PrintLayout.strokeWidth, PrintLayout.headerBottomY + PrintLayout.strokeWidthThin + (infoLineHeight * 2.0f), infoSize, false);
        drawTextLines(canvas, PrintLayout.phoneLabel + medicationPlan.getCreatorPhone(), PrintLayout.secondColumnX + PrintLayout.strokeWidth, PrintLayout.headerBottomY + PrintLayout.strokeWidthThin + (infoLineHeight * 1.0f), infoSize, false);
        drawTextLines(canvas, PrintLayout.emailLabel + medicationPlan.getCreatorMail(), PrintLayout.secondColumnX + PrintLayout.strokeWidth, PrintLayout.headerBottomY + PrintLayout.strokeWidthThin, infoSize, false);
    }

    /**
     * Fits the bitmap into the box between codeImageX and pageRightX, spanning the header's
     * height; a null bitmap leaves that area empty. The bitmap is embedded as a JPEG at quality
     * 100.
     */
    private void drawCodeImage(PdfCanvas canvas, Bitmap bitmap) {
        if (bitmap != null) {
            Rectangle rect = new Rectangle(PrintLayout.codeImageX, PrintLayout.headerBottomY, PrintLayout.pageRightX - PrintLayout.codeImageX, PrintLayout.headerTopY - PrintLayout.headerBottomY);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            canvas.drawImage(pdfimage.PdfImage.fromBytes(byteArrayOutputStream.toByteArray()), rect, false);
        }
    }

    /**
     * Left footer: the statement is limited to a single line, because maxHeight equals one line
     * height and drawWrappedText then ends any longer text with an ellipsis on its first line.
     */
    private void drawFooterNote(PdfCanvas canvas) {
        float lineHeight = lineHeight(this.regular, 8.0f);
        String statement = this.context.getResources().getString(R.string.print_receipt_approbation_statement);
        float x = PrintLayout.margin;
        float y = (PrintLayout.footerLineY - lineHeight) - PrintLayout.strokeWidthThin;
        float maxWidth = PrintLayout.footerNoteWidth;
        float maxHeight = lineHeight(this.regular, 8.0f);
        float fontSize = 8.0f;
        drawWrappedText(canvas, statement, x, y, maxWidth, maxHeight, fontSize, false);
        // Version text sits two rows below the footer line, under the statement.
        drawTextLines(canvas, PrintLayout.versionText, PrintLayout.margin, (PrintLayout.footerLineY - (lineHeight * 2.0f)) - (PrintLayout.strokeWidthThin * 2.0f), fontSize, false);
    }

    /**
     * The rule spans from the margin to pageRightX; both notes hang below it.
     */
    private void drawFooter(PdfCanvas canvas) {
        canvas.moveTo(PrintLayout.margin, PrintLayout.footerLineY).lineTo(PrintLayout.pageRightX, PrintLayout.footerLineY).setStrokeColor(this.color).stroke();
        drawFooterNote(canvas);
        drawFooterSecondary(canvas);
    }

    /**
     * Draws the per-page frame in a fixed order; the table and footer follow in writePdf.
     */
    private void drawPage(PdfCanvas canvas, int pageNumber, int pageCount, MedicationPlan medicationPlan, Bitmap bitmap) {
        drawTitleBox(canvas, pageNumber, pageCount);
        drawHeader(canvas, medicationPlan);
        drawCodeImage(canvas, bitmap);
    }

    /**
     * Right-hand footer note, starting where the left note's width ends and clipped to one line in
     * the same way.
     */
    private void drawFooterSecondary(PdfCanvas canvas) {
        float lineHeight = lineHeight(this.regular, 8.0f);
        String statement = this.context.getResources().getString(R.string.print_receipt_quality_assurance_on_approbation);
        float x = PrintLayout.margin + PrintLayout.footerNoteWidth;
        float y = (PrintLayout.footerLineY - lineHeight) - PrintLayout.strokeWidthThin;
        float maxWidth = PrintLayout.footerSecondaryWidth;
        float maxHeight = lineHeight(this.regular, 8.0f);
        float fontSize = 8.0f;
        drawWrappedText(canvas, statement, x, y, maxWidth, maxHeight, fontSize, false);
    }

    /**
     * Draws the box from the margin to secondColumnX with the bold 20 pt title and, one 14 pt row
     * below it, the "page n of m" line.
     */
    private void drawTitleBox(PdfCanvas canvas, int pageNumber, int pageCount) {
        float left = PrintLayout.margin;
        float top = PrintLayout.headerTopY;
        float width = PrintLayout.secondColumnX - PrintLayout.margin;
        float height = PrintLayout.headerBottomY - PrintLayout.headerTopY;
        canvas.rectangle(left, top, width, height).setStrokeColor(this.color).stroke();
        float titleSize = 20.0f;
        // The title's baseline sits one bold line height plus two thin gaps below headerTopY.
        float titleY = (PrintLayout.headerTopY - (PrintLayout.strokeWidthThin * 2.0f)) - lineHeight(this.bold, titleSize);
        drawTextLines(canvas, this.context.getString(R.string.print_receipt_title), PrintLayout.margin + (PrintLayout.strokeWidth * 2.0f), titleY, titleSize, true);
        float pageY = titleY - ((PrintLayout.strokeWidthThin * 2.0f) + lineHeight(this.bold, 14.0f));
        drawTextLines(canvas, PrintLayout.pageLabel + pageNumber + PrintLayout.ofLabel + pageCount, PrintLayout.margin + (PrintLayout.strokeWidth * 2.0f), pageY, 14.0f, false);
    }

    /**
     * The header band covers one large row above tableTopY; the data rows start right under it.
     * Rows may run down to one large row above the footer line, plus the padding.
     */
    private void drawItemsTable(PdfCanvas canvas, List list) {
        drawTableRows(canvas, PrintLayout.margin, PrintLayout.tableTopY, PrintLayout.pageRightX, PrintLayout.tableTopY - PrintLayout.rowHeightLarge, PrintLayout.columnWidths);
        drawRows(canvas, PrintLayout.margin, PrintLayout.tableTopY - PrintLayout.rowHeightLarge, PrintLayout.pageRightX, (PrintLayout.footerLineY - PrintLayout.rowHeightLarge) + PrintLayout.rowPadding, PrintLayout.columnWidths, list);
    }

    /**
     * Walks a page's entries from the top, lowering y by each row's drawn height. Header entries
     * take one row; types M, R and X use their row drawers; any other type leaves one empty row of
     * space. If y drops below minY after a non-header row that is not the page's last entry, an
     * error is logged and saved and the remaining entries are skipped.
     */
    private void drawRows(PdfCanvas canvas, float left, float y, float right, float minY, float[] widths, List list) {
        Iterator it = list.iterator();
        float rowHeight = PrintLayout.rowHeightLarge;
        while (it.hasNext()) {
            MedicationEntry medicationEntry = (MedicationEntry) it.next();
            if (medicationEntry.isSectionHeader()) {
                float textX = left + PrintLayout.strokeWidth;
                // y marks the bottom of the current one-row band, whose top is y + rowHeight; this
                // centers one bold 14 pt line inside it.
                float textY = (rowHeight / 2.0f) + y - (lineHeight(this.bold, 14.0f) / 2.0f);
                drawWrappedText(canvas, medicationEntry.getSectionTitle(), textX, textY, (right - (PrintLayout.strokeWidth * 2.0f)) - textX, lineHeight(this.regular, 14.0f), 14.0f, true);
                y -= rowHeight;
            } else {
                float usedHeight;
                switch (medicationEntry.getType()) {
                    case "M":
                        usedHeight = drawMRow(canvas, medicationEntry, left, widths, y, rowHeight);
                        break;
                    case "R":
                        usedHeight = drawRRow(canvas, medicationEntry, left, widths, y, rowHeight);
                        break;
                    case "X":
                        usedHeight = drawCellWithBox(canvas, medicationEntry, left, widths, y, rowHeight, false);
                        break;
                    default:
                        usedHeight = rowHeight;
                        break;
                }
                y -= usedHeight;
                // The last entry may overrun minY without the error, because the equals check
                // exempts it.
                if (y < minY && !medicationEntry.equals(list.get(list.size() - 1))) {
                    AppLog.errorAndSave(this.context, "PDF Row over max_height", this.context.getResources().getString(R.string.print_error_too_much_content));
                    return;
                }
            }
        }
    }

    /**
     * Strokes the outline spanning the two corners; bottom - top turns negative when bottom lies
     * lower, which a PDF rectangle accepts.
     */
    private void drawRect(PdfCanvas canvas, float left, float top, float right, float bottom, int[] dividers, Paint paint) {
        canvas.rectangle(left, top, right - left, bottom - top).setStrokeColor(this.color).stroke();
        if (dividers != null) {
            for (int width : dividers) {
                canvas.moveTo(left, bottom).lineTo(left, top);
                left += width;
            }
        }
    }

    /**
     * Draws the table header band: for each column a filled rectangle, an outline and its label.
     * Column 4 takes four rotated labels, so labels holds three more entries than widths and
     * header runs ahead of column from that point on.
     */
    private void drawTableRows(PdfCanvas canvas, float left, float top, float right, float bottom, float[] widths) {
        RgbColor headerColor = pdfcolor.WebColors.fromHex("#D3D3D3");
        int column = 0;
        int header = 0;

        while (column < widths.length) {
            float width = widths[column];
            // Read before the branch; the dosage column uses its own four labels instead.
            String title = PrintLayout.labels[header];
            float height = top - bottom;
            canvas.rectangle(left, top, width, height).setFillColor(headerColor).fill();
            float next = left + width;
            drawRect(canvas, left, top + height, next, top, null, this.paint);
            if (column == 4) {
                // the dosage column carries four rotated sub-headers
                float gap = PrintLayout.strokeWidthThin;
                // Each pair holds an x offset from the column's left edge and a value subtracted
                // from top. The fourth value also takes off one narrow bold 9 pt line height,
                // which places that label one line higher than the third.
                float[][] offsets = {new float[]{5.0f, gap - 3.5f}, new float[]{(width / 4.0f) + 3.0f, gap - 5.0f}, new float[]{(width / 2.0f), gap - 5.0f}, new float[]{((width * 3.0f) / 4.0f), (gap - lineHeight(this.narrowBold, 9.0f)) - 5.0f}};
                for (int i = 0; i < 4; i++) {
                    float[] offset = offsets[i];
                    drawRotatedText(canvas, PrintLayout.labels[header], left + offset[0], top - offset[1], 9.0f);
                    header++;
                }
            } else {
                // Centers one bold 14 pt line in the band from top to top + height.
                drawTextLines(canvas, title, left + PrintLayout.strokeWidth, (height / 2.0f) + (top - (lineHeight(this.bold, 14.0f) / 2.0f)), 14.0f, true);
                header++;
            }
            column++;
            left = next;
        }
    }

    /**
     * Draws each newline-separated line at x, stepping down by a regular-font line height plus a
     * thin gap even for bold text, with no wrapping or clipping; text must not be null, since it
     * is split directly.
     */
    private void drawTextLines(PdfCanvas canvas, String text, float x, float y, float fontSize, boolean isBold) {
        canvas.setColor(this.color, true).setFontAndSize(isBold ? this.bold : this.regular, fontSize);
        for (String line : text.split("\n")) {
            canvas.beginText().moveText(x, y).showText(line).endText();
            y -= lineHeight(this.regular, fontSize) + PrintLayout.strokeWidthThin;
        }
    }

    /**
     * Wraps text to maxWidth, then draws the lines downward while the next line's bottom stays
     * under maxHeight. A line reached as the last one is drawn even if it passes maxHeight. When
     * more lines remain but there is no room, the current line gets the ellipsis and the rest is
     * dropped. Example: with maxHeight equal to one line height, a two-line result fails the test
     * at once and prints only its first line with the ellipsis.
     */
    private void drawWrappedText(PdfCanvas canvas, String text, float x, float y, float maxWidth, float maxHeight, float fontSize, boolean isBold) {
        String wrapped = wrapTextLines(text, maxWidth, fontSize, isBold);
        pdffont.PdfFont font = isBold ? this.bold : this.regular;
        canvas.setColor(this.color, true).setFontAndSize(font, fontSize);
        String[] lines = wrapped.split("\n");
        float offset = 0.0f;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            float nextOffset = lineHeight(font, fontSize) + offset;
            if (nextOffset < maxHeight || i >= lines.length - 1) {
                canvas.beginText().moveText(x, y - offset).showText(line).endText();
                offset = nextOffset + PrintLayout.strokeWidthThin;
            } else {
                // no room for further lines: cut this one and end it with an ellipsis
                if (font.textWidth("" + line + PrintLayout.ellipsis, fontSize) > maxWidth) {
                    // Removes three characters a single time to make room for the ellipsis.
                    line = line.substring(0, line.length() - 3);
                }
                canvas.beginText().moveText(x, y - offset).showText("" + line + PrintLayout.ellipsis).endText();
                return;
            }
        }
    }

    /**
     * Right-aligns each wrapped line inside x to x + maxWidth. Offsets are kept as int, so each
     * step is truncated. A line whose next offset reaches maxHeight while more lines follow gets
     * the ellipsis, and drawing stops once the current offset exceeds maxHeight.
     */
    private void drawWrappedMultiline(PdfCanvas canvas, String text, float x, float y, float maxWidth, float maxHeight, float fontSize, boolean isBold) {
        String wrapped = wrapTextLines(text, maxWidth, fontSize, isBold);
        pdffont.PdfFont font = isBold ? this.bold : this.regular;
        float lineStep = lineHeight(font, fontSize) + PrintLayout.strokeWidthThin;
        String[] lines = wrapped.split("\n");
        int offset = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            float currentOffset = offset;
            float nextOffset = currentOffset + lineStep;
            if (nextOffset >= maxHeight && i < lines.length - 1) {
                String withEllipsis = "" + line + PrintLayout.ellipsis;
                if (font.textWidth(withEllipsis, fontSize) > maxWidth) {
                    line = line.substring(0, line.length() - 3);
                }
                line = line + PrintLayout.ellipsis;
            }
            if (currentOffset > maxHeight) {
                break;
            }
            // every line is right-aligned within the given width
            drawWrappedText(canvas, line, (x + maxWidth) - font.textWidth(line, fontSize), y - currentOffset, maxWidth, lineHeight(font, fontSize), fontSize, isBold);
            offset = (int) nextOffset;
        }
    }

    /**
     * Draws narrow bold text rotated about the point (x, y) inside a saved graphics state, so the
     * transform is undone by restoreState before later drawing. Lines step along the rotated axis,
     * with offsets truncated to int.
     */
    private void drawRotatedText(PdfCanvas canvas, String text, float x, float y, float fontSize) {
        pdfgeom.Transform transform = new pdfgeom.Transform();
        transform.translate(x, y);
        // rotate by 40 degrees
        transform.rotate(0.6981317007977318d, 0.0d, 0.0d);
        canvas.saveState().setColor(this.color, true).setFontAndSize(this.narrowBold, fontSize).applyTransform(transform);
        String[] lines = text.split("\n");
        int offset = 0;
        for (String line : lines) {
            canvas.beginText().moveText(0.0, offset).showText(line).endText();
            offset = (int) (offset - (lineHeight(this.narrowBold, fontSize) + PrintLayout.strokeWidthThin));
        }
        canvas.restoreState();
    }

    /**
     * Encodes each page's data string from buildXmlList as a Data Matrix and appends the bitmaps
     * to codeImages. Returns -1 when every page got one, the index of the first page that did not
     * fit when usePlaceholder is false, or -2 when encoding throws WriterException. With
     * usePlaceholder true, a page that does not fit gets the fallback image instead.
     */
    private int renderPages(List pages, boolean usePlaceholder) {
        // Cleared first, so after an early return the list holds only the images of the pages
        // before the failing one.
        this.codeImages.clear();
        try {
            Iterator it = getRecord().buildXmlList(pages).iterator();
            int page = 0;
            while (it.hasNext()) {
                // A null result comes from an IllegalArgumentException during encoding, which the
                // caller treats as that page's data not fitting.
                Bitmap bitmap = createDataMatrixBitmap((String) it.next());
                if (bitmap == null) {
                    if (!usePlaceholder) {
                        return page;
                    }
                    bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.plan_fallback);
                }
                this.codeImages.add(bitmap);
                page++;
            }
            return -1;
        } catch (WriterException e) {
            AppLog.saveException(this.context, e);
            return -2;
        }
    }

    /**
     * Writes the patient name after forLabel one part at a time: title, first name, suffix,
     * preface, last name, with the first and last names in bold. wrapLevel drops optional parts: 1
     * drops the suffix, 2 also the preface, 3 also the title. The running full name drives the
     * layout: past 37 characters the rest moves one line down, and past 74 the current part is
     * shortened with an ellipsis and drawing ends.
     */
    private void drawDescription(PdfCanvas canvas, MedicationPlan medicationPlan) {
        int wrapLevel = medicationPlan.findWrapLevel();
        float fontSize = 14.0f;
        float startX = PrintLayout.secondColumnX + PrintLayout.strokeWidth + this.regular.textWidth(PrintLayout.forLabel, fontSize);
        float y = (PrintLayout.headerTopY - lineHeight(this.bold, fontSize)) - PrintLayout.strokeWidthThin;
        String part = "";
        String fullName = "";
        float x = startX;
        boolean isBold = false;
        boolean wrapped = false;
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                if (wrapLevel >= 3) {
                    continue;
                }
                part = medicationPlan.getPatientTitle();
                isBold = false;
            } else if (i == 1) {
                part = medicationPlan.getPatientFirstname();
                isBold = true;
            } else if (i == 2) {
                if (wrapLevel >= 1) {
                    continue;
                }
                part = medicationPlan.getPatientSuffix();
                isBold = false;
            } else if (i == 3) {
                if (wrapLevel >= 2) {
                    continue;
                }
                part = medicationPlan.getPatientPreface();
                isBold = false;
            } else {
                part = medicationPlan.getPatientLastname();
                isBold = true;
            }
            // Trimming keeps empty parts from adding length at the ends of the running name.
            fullName = fullName.concat(" ").concat(part).trim();
            pdffont.PdfFont font = isBold ? this.bold : this.regular;
            // names beyond 74 characters are cut, beyond 37 characters they continue on the next line,
            // which takes the rest of the name
            if (fullName.length() > 74) {
                int length = fullName.length();
                String shortened;
                // Example: a running name of 80 characters whose current part has 20 gives 20 ≥ 9,
                // so the part keeps 20 - 6 - 3 = 11 characters: the 6 overflowing ones and 3 more
                // give way to the ellipsis.
                if (part.length() >= length - 71) {
                    shortened = part.substring(0, (part.length() - (length - 74)) - 3).concat(PrintLayout.ellipsis);
                } else {
                    shortened = PrintLayout.ellipsis;
                }
                drawWrappedText(canvas, shortened, x, y, PrintLayout.thirdColumnX - PrintLayout.secondColumnX, lineHeight(font, fontSize), fontSize, isBold);
                return;
            }
            // The wrap happens once, before the part that crosses 37 characters is drawn, so that
            // part starts the second line back at startX.
            if (fullName.length() > 37 && !wrapped) {
                y -= lineHeight(font, fontSize);
                x = startX;
                wrapped = true;
            }
            drawWrappedText(canvas, part, x, y, PrintLayout.thirdColumnX - PrintLayout.secondColumnX, lineHeight(font, fontSize), fontSize, isBold);
            // Blank parts do not move x, so skipped or empty parts leave no gap.
            if (AppUtils.isNotBlank(part)) {
                x += font.textWidth("" + part + " ", fontSize);
            }
        }
    }

    /**
     * Breaks a note into lines under 25 characters at whitespace. A word that overflows and
     * contains hyphens is split at them, keeping the hyphens; a longer word without hyphens stays
     * whole on a new line. Texts under 25 characters come back as a single line. Lines start with
     * the space added before their first word, which formatNotes trims.
     */
    private List splitLines(String text) {
        ArrayList lines = new ArrayList();
        if (text.length() < 25) {
            lines.add(text);
        } else {
            String[] words = text.split("\\s");
            String line = "";
            for (String word : words) {
                if (line.length() + 1 + word.length() < 25) {
                    line = line + " " + word;
                } else {
                    String[] parts = word.split("-", -1);
                    if (parts.length > 1) {
                        for (String part : parts) {
                            if (line.length() + part.length() + 1 < 25) {
                                line = line + part + "-";
                            } else {
                                lines.add(line);
                                line = part + "-";
                            }
                        }
                        // Every part was appended with a trailing hyphen, so the last one is
                        // removed, leaving only the word's own hyphens.
                        line = line.substring(0, line.length() - 1);
                    } else {
                        lines.add(line);
                        line = word;
                    }
                }
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * Packs the header remarks into at most three lines for the right side of the header box. Up
     * to three notes of at most 25 characters each pass through unchanged, one per line. Otherwise
     * notes are joined with "; " where the joined line stays under 25 characters; if not, the
     * previous line gets a ';' and the note starts new lines through splitLines. Beyond three
     * lines the rest is dropped and the third line is cut.
     */
    private List formatNotes(List notes) {
        if (notes.size() <= 3) {
            Iterator it = notes.iterator();
            boolean fits = true;
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (((String) it.next()).length() > 25) {
                    fits = false;
                    break;
                }
            }
            if (fits) {
                return notes;
            }
        }
        ArrayList lines = new ArrayList();
        boolean first = true;
        for (String note : (List<String>) notes) {
            if (first) {
                lines.addAll(splitLines(note));
                first = false;
            } else {
                int last = lines.size() - 1;
                String lastLine = (String) lines.get(last);
                // Example: a 12-character line and an 8-character note give 12 + 2 + 8 = 22 < 25,
                // so they share a line.
                if (lastLine.length() + 2 + note.length() < 25) {
                    lines.set(last, lastLine + "; " + note);
                } else {
                    lines.set(last, lastLine + ";");
                    lines.addAll(splitLines(note));
                }
            }
        }
        if (lines.size() > 3) {
            while (lines.size() > 3) {
                lines.remove(3);
            }
            int last = lines.size() - 1;
            String lastLine = (String) lines.get(last);
            // Keeps at most 22 characters before the dots; a 24-character third line becomes 22 +
            // "..." = 25 characters.
            lines.set(last, lastLine.substring(0, Math.min(lastLine.length(), 22)) + "...");
        }
        for (int i = 0; i < lines.size(); i++) {
            // Removes the leading spaces that splitLines leaves at the start of its lines.
            lines.set(i, ((String) lines.get(i)).trim());
        }
        return lines;
    }

    /**
     * Encodes text as a UTF-8 Data Matrix capped at 132 x 132 modules and scales it to an ARGB
     * bitmap with 10 x 10 pixels per module. Returns null when encoding throws
     * IllegalArgumentException; a WriterException goes to the caller.
     */
    private Bitmap createDataMatrixBitmap(String text) throws WriterException {
        BitMatrix matrix;
        try {
            Hashtable hints = new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // zxing writes the 144 x 144 symbol with its error correction blocks in an order that
            // readers (its own included) reject, so content needing it counts as not fitting.
            hints.put(EncodeHintType.MAX_SIZE, new com.google.zxing.Dimension(132, 132));
            matrix = new MultiFormatWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
        } catch (IllegalArgumentException e) {
            AppLog.printException(e);
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // every module becomes a block of 10 x 10 pixels
        int bitmapWidth = width * 10;
        int bitmapHeight = height * 10;
        int[] pixels = new int[(bitmapWidth * bitmapHeight)];
        for (int row = 0; row < height; row++) {
            // Start of this module row's band, 10 pixel rows high. Example: a 20-module-wide
            // matrix gives bitmapWidth 200, so module (3, 2) fills rows 20 to 29 and columns 30 to
            // 39, starting at index 2 * 200 * 10 + 30 = 4030.
            int offset = row * bitmapWidth * 10;
            for (int i = 0; i < 10; i++) {
                for (int column = 0; column < width; column++) {
                    int pixel = matrix.get(column, row) ? Color.BLACK : Color.WHITE;
                    for (int j = 0; j < 10; j++) {
                        pixels[(column * 10) + offset + j] = pixel;
                    }
                }
                offset += bitmapWidth;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        return bitmap;
    }

    private float sumWidths(float[] widths) {
        float sum = 0.0f;
        for (float width : widths) {
            sum += width;
        }
        return sum;
    }

    /**
     * Draws the entry's free text across the full table width and returns the height used; the
     * outline is drawn only when withBox is set.
     */
    private float drawCellWithBox(PdfCanvas canvas, MedicationEntry medicationEntry, float left, float[] widths, float y, float rowHeight, boolean withBox) {
        float totalWidth = sumWidths(widths);
        float height = drawTextBlockSameHeight(canvas, medicationEntry.getFreeText(), left, y, totalWidth, rowHeight, false);
        if (withBox) {
            drawRect(canvas, left, y, left + totalWidth, y + height, null, this.paint);
        }
        return height;
    }

    /**
     * Measures ascent minus descent of the sample "dp", a letter that rises and one that hangs
     * below the baseline; every vertical step here builds on this value.
     */
    private float lineHeight(pdffont.PdfFont font, float fontSize) {
        return font.textAscent("dp", fontSize) - font.textDescent("dp", fontSize);
    }

    /**
     * Passes rowHeight as the cell height too, for blocks that have no taller row to fill.
     */
    private float drawTextBlockSameHeight(PdfCanvas canvas, String text, float left, float y, float width, float rowHeight, boolean alignRight) {
        return drawTextBlock(canvas, text, left, y, width, rowHeight, rowHeight, alignRight);
    }

    /**
     * Formats the current local time as two-digit day and month and four-digit year separated by
     * dots, then a 24-hour hour:minute, all zero-padded.
     */
    private String currentDateString() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        Calendar.getInstance().get(Calendar.SECOND);
        return String.format(Locale.GERMANY, "%02d.", new Object[]{Integer.valueOf(day)}) + String.format(Locale.GERMANY, "%02d.", new Object[]{Integer.valueOf(month)}) + String.format(Locale.GERMANY, "%04d ", new Object[]{Integer.valueOf(year)}) + String.format(Locale.GERMANY, "%02d:", new Object[]{Integer.valueOf(hour)}) + String.format(Locale.GERMANY, "%02d", new Object[]{Integer.valueOf(minute)});
    }

    /**
     * Collects the non-empty patient remarks in a fixed order: allergies, pregnancy,
     * breastfeeding, weight, height, creatinine, sex, free text. They are packed with formatNotes
     * and each line is drawn right-aligned against thirdColumnX. The first line sits one pitch
     * below the fourth creator row, so up to three lines fill rows 3 to 1 on the right. The string
     * getters are compared with equals directly, so they must not return null.
     */
    private void drawRemarks(PdfCanvas canvas, MedicationPlan medicationPlan) {
        ArrayList remarks = new ArrayList();
        if (!medicationPlan.getPatientAllergies().equals("")) {
            remarks.add(PrintLayout.allergyLabel + medicationPlan.getPatientAllergies());
        }
        if (medicationPlan.getPatientPregnant() == 1) {
            remarks.add(PrintLayout.pregnantText);
        }
        if (medicationPlan.getPatientBreastfeeding() == 1) {
            remarks.add(PrintLayout.breastfeedingText);
        }
        if (!medicationPlan.getPatientWeight().equals("")) {
            remarks.add(PrintLayout.weightLabel + medicationPlan.getPatientWeight() + PrintLayout.weightUnit);
        }
        if (!medicationPlan.getPatientHeight().equals("")) {
            remarks.add(PrintLayout.heightLabel + medicationPlan.getPatientHeight() + PrintLayout.heightUnit);
        }
        if (!medicationPlan.getPatientCreatinine().equals("")) {
            remarks.add(PrintLayout.creatinineLabel + medicationPlan.getPatientCreatinine() + PrintLayout.creatinineUnit);
        }
        if (!medicationPlan.getPatientSexDescription().equals("")) {
            remarks.add(PrintLayout.genderLabel + medicationPlan.getPatientSexDescription());
        }
        if (!medicationPlan.getPatientFreetext().equals("")) {
            remarks.add(medicationPlan.getPatientFreetext());
        }
        List<String> notes = formatNotes(remarks);
        float lineStep = lineHeight(this.regular, 12.0f) + PrintLayout.strokeWidthThin;
        float y = PrintLayout.headerBottomY + PrintLayout.strokeWidthThin + (4.0f * lineStep);
        for (String note : notes) {
            float width = this.regular.textWidth(note, 12.0f);
            float x = (PrintLayout.thirdColumnX - width) - PrintLayout.strokeWidth;
            y -= lineStep;
            // The extra 2 points let a line of exactly the measured width be drawn without
            // wrapping again.
            drawWrappedText(canvas, note, x, y, width + 2.0f, lineHeight(this.regular, 12.0f), 12.0f, false);
        }
    }

    /**
     * Draws one medication row across the columns: 0 active agent, 1 drug name (or the pzn label
     * when the name is empty), 2 strength right-aligned, 3 form, 4 dosage, 5 unit, 6 hint, 7
     * reason. The row height grows to the tallest cell, then every cell is outlined at that
     * height. A more-info note below adds its own height to the result.
     */
    private float drawMRow(PdfCanvas canvas, MedicationEntry medicationEntry, float left, float[] widths, float y, float rowHeight) {
        float x = left;
        float height = rowHeight;
        for (int column = 0; column < widths.length; column++) {
            if (column == 4) {
                // With no dosage text but at least one of the four dose fields set, the column
                // splits into four equal cells and empty doses print as "0"; otherwise the dosage
                // text fills the whole column.
                if (medicationEntry.getDosageText().equals("") && (!medicationEntry.getMorningDose().equals("") || !medicationEntry.getNoonDose().equals("") || !medicationEntry.getEveningDose().equals("") || !medicationEntry.getNightDose().equals(""))) {
                    for (int dose = 0; dose < 4; dose++) {
                        String text;
                        if (dose == 0) {
                            text = medicationEntry.getMorningDose();
                        } else if (dose == 1) {
                            text = medicationEntry.getNoonDose();
                        } else if (dose == 2) {
                            text = medicationEntry.getEveningDose();
                        } else if (dose == 3) {
                            text = medicationEntry.getNightDose();
                        } else {
                            text = "0";
                        }
                        drawTextBlock(canvas, text.equals("") ? "0" : text, x, y, widths[column] / 4.0f, height, rowHeight, false);
                        x += widths[column] / 4.0f;
                    }
                } else {
                    height = Math.max(height, drawTextBlock(canvas, medicationEntry.getDosageText(), x, y, widths[column], height, rowHeight, false));
                    x += widths[column];
                }
            } else {
                String text;
                if (column == 0) {
                    text = medicationEntry.getActiveAgent();
                } else if (column == 1) {
                    text = medicationEntry.getDrugName();
                    if (text.equals("") && AppUtils.isNotBlank(medicationEntry.getPzn())) {
                        text = PrintLayout.pznLabel + medicationEntry.getPzn();
                    }
                } else if (column == 2) {
                    text = medicationEntry.getStrength();
                } else if (column == 3) {
                    text = medicationEntry.getForm();
                } else if (column == 5) {
                    text = medicationEntry.getUnit();
                } else if (column == 6) {
                    text = medicationEntry.getHint();
                } else if (column == 7) {
                    text = medicationEntry.getReason();
                } else {
                    text = "";
                }
                float width = widths[column];
                // A column-0 text that pickTextLayout classes as KOMBI_PRAEP for its width is
                // replaced by combinationDrugText; a column-2 text classed that way is left blank.
                if ((column == 0 || column == 2) && AppUtils.pickTextLayout(text, width, this.regular::textWidth) == AppUtils.TextFit.KOMBI_PRAEP) {
                    if (column == 0) {
                        text = PrintLayout.combinationDrugText;
                    } else {
                        text = "";
                    }
                }
                // the strength column is right-aligned
                height = Math.max(height, drawTextBlock(canvas, text, x, y, width, height, rowHeight, column == 2));
                x += width;
            }
        }
        // Outlines hang from the row's top by the grown height. Example: rowHeight 20 and height
        // 40 give boxes from y + 20 down to y - 20.
        float rowTop = y + rowHeight;
        float rowBottom = rowTop - height;
        float cellX = left;
        for (int column = 0; column < widths.length; column++) {
            // Must repeat the test used when drawing the texts, so the outlines split column 4
            // exactly when the dose cells did.
            if (column == 4 && medicationEntry.getDosageText().equals("") && (!medicationEntry.getMorningDose().equals("") || !medicationEntry.getNoonDose().equals("") || !medicationEntry.getEveningDose().equals("") || !medicationEntry.getNightDose().equals(""))) {
                for (int dose = 0; dose < 4; dose++) {
                    drawRect(canvas, cellX, rowTop, cellX + widths[column] / 4.0f, rowBottom, null, this.paint);
                    cellX += widths[column] / 4.0f;
                }
                continue;
            }
            drawRect(canvas, cellX, rowTop, cellX + widths[column], rowBottom, null, this.paint);
            cellX += widths[column];
        }
        if (medicationEntry.getMoreInfo().equals("")) {
            return height;
        }
        // The note is placed in the band below the grown row, and its height is added so drawRows
        // moves past both.
        return height + drawSideNote(canvas, medicationEntry.getMoreInfo(), left, y - height, widths, rowHeight);
    }

    /**
     * Draws the entry's free text boxed across the full width, followed by the side note when more
     * info is present.
     */
    private float drawRRow(PdfCanvas canvas, MedicationEntry medicationEntry, float left, float[] widths, float y, float rowHeight) {
        float height = drawCellWithBox(canvas, medicationEntry, left, widths, y, rowHeight, true);
        return !medicationEntry.getMoreInfo().equals("") ? height + drawSideNote(canvas, medicationEntry.getMoreInfo(), left, y - height, widths, rowHeight) : height;
    }

    /**
     * Draws more-info text in a boxed cell indented by cellWidthSmall and reaching the table's
     * right edge; y is the band below the row above, and the returned height is the text block's.
     */
    private float drawSideNote(PdfCanvas canvas, String text, float left, float y, float[] widths, float rowHeight) {
        float totalWidth = sumWidths(widths);
        float indent = PrintLayout.cellWidthSmall;
        float width = totalWidth - indent;
        float x = left + indent;
        float height = drawTextBlockSameHeight(canvas, text, x, y, width, rowHeight, false);
        float boxLeft = left + PrintLayout.cellWidthSmall;
        float top = y + rowHeight;
        drawRect(canvas, boxLeft, top, x + width, top - height, null, this.paint);
        return height;
    }

    /**
     * Lays text into a cell by the class pickTextLayout returns. THREE_LINES doubles the height;
     * it, SECOND_LINE and PT10 use 10 pt, and the rest use 12 pt. The first baseline is centered
     * with a shift per class, and the text is drawn left- or right-aligned within the cell less
     * stroke padding. Returns the passed height, or double rowHeight for THREE_LINES.
     */
    private float drawTextBlock(PdfCanvas canvas, String text, float left, float y, float width, float height, float rowHeight, boolean alignRight) {
        float fontSize;
        AppUtils.TextFit fit = AppUtils.pickTextLayout(text, width, this.regular::textWidth);
        if (fit == AppUtils.TextFit.THREE_LINES) {
            height = rowHeight * 2.0f;
        }

        if (fit == AppUtils.TextFit.PT10 || fit == AppUtils.TextFit.SECOND_LINE || fit == AppUtils.TextFit.THREE_LINES) {
            fontSize = 10.0f;
        } else {
            fontSize = 12.0f;
        }
        float x = left + PrintLayout.strokeWidth;
        // Starts from the cell's top (y + rowHeight plus a thin gap), goes down half the cell
        // height and one line. Example: rowHeight = height = 20 with a line height of 10 gives y
        // plus the gap, and the default shift then adds 2.5.
        float baseY = y + rowHeight + PrintLayout.strokeWidthThin - (height / 2.0f) - lineHeight(this.regular, fontSize);
        float shift;
        switch (fit) {
            case THREE_LINES:
                // Raising the first baseline by 1.5 or 1 lines centers a three- or two-line block;
                // a single line is raised by a quarter line.
                shift = lineHeight(this.regular, fontSize) * 1.5f;
                break;
            case SECOND_LINE:
                shift = lineHeight(this.regular, fontSize) * 1.0f;
                break;
            default:
                shift = lineHeight(this.regular, fontSize) * 0.25f;
                break;
        }
        float textY = baseY + shift;
        float textWidth = width - (PrintLayout.strokeWidth * 2.0f);
        switch (fit) {
            case THREE_LINES:
                // Here each existing newline-separated line is drawn on its own one-line slot,
                // with no further wrapping between slots.
                for (String line : text.split("\n")) {
                    if (alignRight) {
                        drawWrappedMultiline(canvas, line, x, textY, textWidth, lineHeight(this.regular, fontSize), fontSize, false);
                    } else {
                        drawWrappedText(canvas, line, x, textY, textWidth, lineHeight(this.regular, fontSize), fontSize, false);
                    }
                    textY -= lineHeight(this.regular, fontSize) + PrintLayout.strokeWidthThin;
                }
                break;
            case SECOND_LINE:
            case PT10:
            case PT12:
            case KOMBI_PRAEP: {
                int lines;
                if (fit == AppUtils.TextFit.SECOND_LINE) {
                    lines = 2;
                } else {
                    lines = 1;
                }
                // SECOND_LINE allows two line heights. Under drawWrappedText that shows two lines,
                // and if more follow, the second line ends with the ellipsis.
                float maxHeight = lines * lineHeight(this.regular, fontSize);
                if (alignRight) {
                    drawWrappedMultiline(canvas, text, x, textY, textWidth, maxHeight, fontSize, false);
                } else {
                    drawWrappedText(canvas, text, x, textY, textWidth, maxHeight, fontSize, false);
                }
                break;
            }
            default:
                break;
        }
        return height;
    }

    /**
     * Breaks text by characters into lines no wider than maxWidth in the regular font, joined with
     * newlines; empty text gives an empty string.
     */
    private String wrapText(String text, float maxWidth, float fontSize) {
        StringBuilder sb = new StringBuilder();
        String rest = text;
        while (rest.length() > 0) {
            StringBuilder line = new StringBuilder();
            int i = 0;
            do {
                char character = rest.charAt(i);
                if (this.regular.textWidth(line.toString() + character, fontSize) > maxWidth) {
                    break;
                }
                line.append(character);
                i++;
            } while (i < rest.length());
            sb.append(line);
            sb.append("\n");
            rest = rest.substring(i);
        }
        if (sb.length() >= 1) {
            return sb.substring(0, sb.length() - 1);
        }
        return "";
    }

    /**
     * Word-wraps each newline-separated paragraph to maxWidth in the chosen font. Words are added
     * while the line with the next word stays under maxWidth. The word that tips it over is
     * carried as pending to start the next line, after trying to break it at hyphens and, if it is
     * still too wide, by characters through wrapText.
     */
    private String wrapTextLines(String text, float maxWidth, float fontSize, boolean isBold) {
        pdffont.PdfFont font;
        if (isBold) {
            font = this.bold;
        } else {
            font = this.regular;
        }

        StringBuilder sb = new StringBuilder();
        // word that did not fit on the previous line
        String pending = "";
        // A word left over from the previous paragraph gets its own line before this paragraph
        // starts.
        for (String paragraph : text.split("\n")) {
            if (AppUtils.isNotBlank(pending)) {
                sb.append(pending);
                sb.append("\n");
            }
            String[] words = paragraph.split("\\s");
            pending = "";
            int next = 0;
            while (next >= 0 && next < words.length) {
                StringBuilder line = new StringBuilder(pending);
                pending = "";
                float width;
                do {
                    // Appends the word measured on the previous round, then measures the line with
                    // the next word. On the last word, if it fits, it is appended directly because
                    // no later round will.
                    line.append(pending);
                    pending = words[next];
                    next++;
                    width = font.textWidth(line + pending, fontSize);
                    line.append(" ");
                    if (next >= words.length && width < maxWidth) {
                        line.append(pending);
                    }
                } while (width < maxWidth && next < words.length && next > 0);
                // Overflow: pending holds the word that did not fit, and line stays as built
                // before it.
                if (width >= maxWidth) {
                    // break the overflowing word at its hyphens where possible
                    String[] parts = pending.split("-", -1);
                    // Example: for "alpha-beta-gamma" where the line plus "alpha-" fits but
                    // "alpha-beta-" does not, the line gets "alpha-" and pending becomes
                    // "beta-gamma". If even "alpha-" does not fit, pending stays the whole word.
                    if (parts.length > 1) {
                        String part = "";
                        int partIndex = 0;
                        float partWidth;
                        do {
                            if (partIndex > 0) {
                                line.append(part + "-");
                            }
                            partWidth = font.textWidth(line + parts[partIndex] + "-", fontSize);
                            part = parts[partIndex];
                            partIndex++;
                        } while (partWidth < maxWidth && partIndex < parts.length && partIndex > 0);
                        String remainder = part + "-";
                        for (; partIndex < parts.length; partIndex++) {
                            remainder = remainder + parts[partIndex] + "-";
                        }
                        pending = remainder.substring(0, remainder.length() - 1);
                    }
                    // a word wider than the line is split by characters
                    if (font.textWidth(pending, fontSize) > maxWidth) {
                        // All pieces but the last are appended to the line on their own lines; the
                        // last becomes pending for the next line.
                        String[] pieces = wrapText(pending, maxWidth, fontSize).split("\n");
                        pending = pieces[pieces.length - 1];
                        for (int i = 0; i < pieces.length - 1; i++) {
                            line.append("\n");
                            line.append(pieces[i]);
                        }
                    }
                } else {
                    pending = "";
                }
                // Trimming drops the spaces appended after each word.
                sb.append(line.toString().trim());
                sb.append("\n");
            }
        }
        // The word still pending after the last paragraph gets a final line of its own.
        if (AppUtils.isNotBlank(pending)) {
            sb.append(pending);
            sb.append("\n");
        }
        // Removes the trailing newline added after the last line.
        if (sb.toString().length() >= 1) {
            return sb.substring(0, sb.toString().length() - 1);
        }
        return "";
    }

    /**
     * Decides whether getRecord fills the creator fields from the pharmacy info; the shown
     * implementation answers false for every plan.
     */
    public boolean isLegacyRecord(MedicationPlan medicationPlan) {
        return false;
    }

    /**
     * Reads the plan from the database just for this check.
     */
    public boolean isLegacyOutput() {
        return isLegacyRecord(getRecord());
    }

    /**
     * Starts the job on the worker thread; the same Thread object cannot be started twice, so this
     * works once per instance.
     */
    public void start() {
        this.cancelled = false;
        this.worker.start();
    }

    /**
     * Runs the job on the caller's thread and returns after the PDF is written and the callback
     * has run; the worker thread itself is not started by this, so start can still follow.
     */
    public void generateNow() {
        this.cancelled = false;
        this.worker.run();
    }

    /**
     * Runs the work again on a new thread. A run still going on (cancelled before its check) goes
     * on instead, since two runs would fill the same codeImages.
     */
    public void regenerate() {
        this.cancelled = false;
        // Checks rerun once one exists, else worker. A worker that was never started is not alive,
        // so the first regenerate starts a new thread.
        if (!(this.rerun != null ? this.rerun : this.worker).isAlive()) {
            this.rerun = new Thread(this.job);
            this.rerun.start();
        }
    }

    /**
     * Takes effect only at the next pass check; the flag stays set until start, generateNow or
     * regenerate clears it.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Returns the document of the last finished run, or the initial empty one before any run has
     * finished.
     */
    public ReportDocument getDocument() {
        return this.document;
    }
}
