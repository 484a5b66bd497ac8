package app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.cynorex.papp.R;

import app.model.ContactCard;
import app.model.DoseTally;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the follow-up prescription request as an A4-sized PDF. Rows, not y values, are the layout
 * unit: row n sits at rowY(n), and a row number that falls back to 0 or a small value means a page
 * break has happened.
 */
public class PrescriptionPdfBuilder {

	/** Linker Rand des Inhalts in PDF-Koordinaten. */
	private static final float CONTENT_LEFT_X = 53.85827F;
	/** Rechter Rand des Inhalts in PDF-Koordinaten. */
	private static final float CONTENT_RIGHT_X = 541.1417F;
	/** Breite des Inhaltsbereichs. */
	private static final float CONTENT_WIDTH = 487.28345F;

	/**
	 * Baseline of row 0 on every page. The logo is also placed relative to it.
	 */
	private static final float DEFAULT_TOP_Y = 72.0F;
	/**
	 * Body text stops two line heights above this. That keeps it clear of the footer drawn at the
	 * same y.
	 */
	private static final float BODY_BOTTOM_Y = 769.0F;

	/**
	 * Added to every line height. It is also the gap from a row's baseline to the table line below
	 * it.
	 */
	private static final float ROW_SPACING = 2.8346457F;

	/**
	 * Used for the first page and for every page added by newPage.
	 */
	private static final int PAGE_WIDTH = 595;
	private static final int PAGE_HEIGHT = 841;

	/** Position des Fuß-Textes auf der PDF-Seite. */
	private static final float FOOTER_CENTER_X = PAGE_WIDTH / (float) 2;
	private static final float FOOTER_Y = 769.0F;

	/** Position und Breite der Kopfzeile. */
	private static final float HEADER_CENTER_X = 237.97244F;
	/**
	 * With HEADER_WIDTH, this centre spans 237.97 ± 184.11, from 53.86 to 422.09. That matches
	 * CONTENT_LEFT_X and HEADER_RIGHT_X.
	 */
	private static final float HEADER_TOP_Y = 86.17323F;
	private static final float HEADER_WIDTH = 368.22833F;
	private static final float HEADER_RIGHT_X = 422.0866F;

	/** Position des Logos. */
	private static final int LOGO_LEFT_X = 456;
	/**
	 * The Rect takes ints, so the logo's vertical bounds are truncated.
	 */
	private static final int LOGO_RIGHT_X = 541;
	private static final float LOGO_HEIGHT = 127.55907F;

	private static final float TABLE_LEFT_X = CONTENT_LEFT_X;
	private static final float TABLE_RIGHT_X = CONTENT_RIGHT_X;
	/**
	 * When only the drug name is set, it spans columns 1 to 3. The width is 439.37 − 5.67 =
	 * 433.70, ending at 490.39, left of the column-3 divider at 493.23.
	 */
	private static final float TABLE_COL_1_LEFT_X = 56.692913F;
	/** Breite der ersten Spalte, wenn alle Spalten belegt sind. */
	private static final float TABLE_COL_1_WIDTH = 226.77167F;
	/** Breite der ersten Spalte, wenn sie die Spalten zwei und drei mit einnimmt. */
	private static final float TABLE_COL_1_TO_3_WIDTH = 439.3701F;
	private static final float TABLE_COL_1_RIGHT_X = 280.62994F;
	private static final float TABLE_COL_2_LEFT_X = 283.4646F;
	private static final float TABLE_COL_2_WIDTH = 65.19685F;
	private static final float TABLE_COL_2_RIGHT_X = 351.4961F;
	private static final float TABLE_COL_3_LEFT_X = 354.33075F;
	private static final float TABLE_COL_3_WIDTH = 136.06299F;
	private static final float TABLE_COL_3_RIGHT_X = 493.2284F;
	private static final float TABLE_COL_4_RIGHT_X = 538.30707F;
	private static final float TABLE_COL_4_WIDTH = 42.244038F;
	/** Innenabstand links und rechts einer Tabellenzelle zusammen. */
	private static final float TABLE_HEADER_FILL_PADDING = 5.6692915F;

	/** Pinsel für die Trennlinie unter der Kopfzeile. */
	private final Paint gridPaint;
	/**
	 * Needed for fonts from assets, the logo drawable and the accent colour.
	 */
	private final Context context;
	/** Haupt-Zeichen-Pinsel. */
	private final Paint bodyPaint = new Paint(Color.BLACK);

	/** Zeichen-Pinsel für die Fliesstext-Rezept-Anforderung. */
	private final Paint textPaint = new Paint(Color.BLACK);
	/** Zeichen-Pinsel für fette Zeichen. */
	private final Paint boldPaint = new Paint(Color.BLACK);
	/** Stift zum Zeichnen der Linien. */
	private final Paint linePaint = new Paint(Color.BLACK);
	/** Das PDF-Dokument. */
	private PdfDocument document;
	/** Aktuell zur Bearbeitung ausgewählte Seite im PDF-Dokument. */
	private PdfDocument.Page page;
	/** Zeichenumgebung. */
	private Canvas canvas;

	public PrescriptionPdfBuilder(Context context) {
		// The paints are configured in initPaints, which runs on every createPdf call.
		gridPaint = new Paint();
		this.context = context;
	}

	/**
	 * Zeichnet einen Text an die angegebene Stelle. Nimmt Zeilenumbrüche '\n'
	 * entgegen.
	 *
	 * @param text Text, dessen Zeilenumbrüche zu beachten sind.
	 * @param x X-Koordinate in PDF-Koordinaten.
	 * @param y Y-Koordinate im PDF-Koordinaten.
	 * @param paint {@link Paint}.
	 * @return Anzahl der gezeichneten Zeilen, bzw. negativ die Anzahl der auf einer neuen Seite gezeichneten Zeilen.
	 */
	private int drawWrappedLines(String text, float x, float y, Paint paint) {
		// split drops trailing empty strings. The '\n' that drawTextBlock appends to each wrapped
		// line therefore adds no blank line.
		String[] lines = text.split("\n");
		// The line at y itself fits in addition to the remainingLines further ones, so
		// remainingLines + 1 lines fit here.
		int remainingLines = remainingLines(y, paint);
		// Draw all lines.
		if (remainingLines + 1 >= lines.length) {
			for (String line : lines) {
				canvas.drawText(line, x, y, paint);
				y += PdfUtils.lineHeight(paint) + ROW_SPACING;
			}
			return lines.length;
		}
		else {
			// Draw the lines that fit on the current page.
			for (int i = 0; i < remainingLines + 1; i++) {
				String line = lines[i];
				canvas.drawText(line, x, y, paint);
				y += PdfUtils.lineHeight(paint) + ROW_SPACING;
			}
			// Only one page break happens here. All lines that did not fit go onto the new page
			// from row 0.
			newPage();
			y = rowY(0);
			// Draw the rest of the lines on a new page.
			for (int i = remainingLines + 1; i < lines.length; i++) {
				String line = lines[i];
				canvas.drawText(line, x, y, paint);
				y += PdfUtils.lineHeight(paint) + ROW_SPACING;
			}
			// Example: 5 lines with remainingLines 2. Three go here, two go on the new page, and
			// the result is −2. drawTextAtRow turns that into row 2.
			return (lines.length - (remainingLines + 1)) * (-1);
		}
	}

	/**
	 * Zeichnet den Titel und die Tabelle der Arzneimittel.
	 *
	 * @param items DoseTally aggregierte Liste
	 * @param title Titel der Medikamenten-Tabelle.
	 * @param startRow Zeile in der die Tabelle beginnt.
	 * @return Zeile nach der letzten Tabellenzeile.
	 */
	private int drawMedicineList(List<DoseTally> items, String title, int startRow) {
		// The title wraps and may itself move onto a new page.
		int nextRow = drawTextAtRow(title, CONTENT_LEFT_X, startRow, CONTENT_WIDTH, true, textPaint);

		// Fewer than two rows left means the title stays and the table moves to the next page. The
		// table needs room for the header row plus at least one item.
		int remainingLines = remainingLines(rowY(nextRow), textPaint);
		// If fewer than two lines are left on the page, start the table on a new page.
		if (remainingLines < 2) {
			newPage();
			nextRow = 0;
		}
		// Kopfzeile der Tabelle.
		nextRow = drawTableRow(nextRow, "Handelsname", "PZN", "Packungsgr\u00f6\u00dfe", "Anzahl", boldPaint);
		// One builder is reused and reset for every "M" entry.
		StringBuilder commentBuilder = new StringBuilder();
		String drugName = null;
		String pzn = null;
		String comment = null;
		String dosage = null;
		// Eine Schleife um über die Arzneimittel-Liste durchgehen
		for (DoseTally tally: items) {
			MedicationEntry entry = tally.getEntry();
			// Only "M" entries fill the PZN and pack-size cells. Other entries pass null for both,
			// so their free text spans columns 1 to 3.
			if (entry.getType().equals("M")) {
				commentBuilder.setLength(0);
				commentBuilder.append(entry.getComment());
				if (AppUtils.isNotBlank(entry.getUnit())) { commentBuilder.append(" ").append(entry.getUnit()); }
				if (AppUtils.isNotBlank(entry.getForm())) { commentBuilder.append(" (").append(entry.getForm()).append(")"); }
				drugName = entry.getDrugName();
				pzn = entry.getPzn();
				comment = commentBuilder.toString();
				dosage = String.valueOf(tally.getCount());
			}
			else {
				drugName = entry.getFreeText();
				dosage = String.valueOf(tally.getCount());
				pzn = null;
				comment = null;
			}
			// nextRow may restart near 0 whenever a row triggers a page break.
			nextRow = drawItemRow(nextRow, drugName, pzn, comment, dosage);
		}

		// Leaves one row free after the table, or starts a new page.
		return advanceRow(nextRow);
	}

	/**
	 * Zeichnet das heutige Datum, das unter dem Logo platziert ist.
	 *
	 * @param contactCard Kontaktkarte, deren Ort vor dem Datum steht.
	 * @param positionRow Zeile des Datums.
	 * @return Nächste Zeile nach dem Datum.
	 */
	private int drawDate(ContactCard contactCard, int positionRow) {
		// textPaint is shared, so the right alignment must be undone before returning.
		textPaint.setTextAlign(Paint.Align.RIGHT);
		int nextRow;
		if (AppUtils.isNotBlank(contactCard.getCity())) {
			// Reads "<city>, den <date>". With a blank city only the date is drawn.
			nextRow = drawTextAtRow(contactCard.getCity() + ", den " + AppUtils.formatDate(System.currentTimeMillis()), CONTENT_RIGHT_X, positionRow, CONTENT_WIDTH, false, textPaint);
		}
		else {
			nextRow = drawTextAtRow(AppUtils.formatDate(System.currentTimeMillis()), CONTENT_RIGHT_X, positionRow, CONTENT_WIDTH, false, textPaint);
		}
		textPaint.setTextAlign(Paint.Align.LEFT);
		return nextRow;
	}

	/**
	 * Zeichnet Namen, Straße, Postleitzahl, Stadt und E-Mail der Kontaktkarte oben links.
	 *
	 * @param contactCard Kontaktkarte.
	 * @return Nächste Zeile nach der Adresse.
	 */
	private int drawAddressBlock(ContactCard contactCard) {
		// Starts at row 3. With all four lines drawn it ends at row 7, just above the date at row
		// 8 set in createPdf. A blank line is skipped and the lines below move up.
		int currentRow = 3;
		currentRow = drawTextAtRow(contactCard.getName(), CONTENT_LEFT_X, currentRow, CONTENT_WIDTH, false, textPaint);
		currentRow = drawTextAtRow(contactCard.getStreet(), CONTENT_LEFT_X, currentRow, CONTENT_WIDTH, false, textPaint);
		currentRow = drawTextAtRow(contactCard.getPostalCode() + " " + contactCard.getCity(), CONTENT_LEFT_X, currentRow, CONTENT_WIDTH, false, textPaint);
		// The prefix makes this line non-empty even when the card has no email.
		currentRow = drawTextAtRow("E-Mail: " + contactCard.getEmail(), CONTENT_LEFT_X, currentRow, CONTENT_WIDTH, false, textPaint);
		return currentRow;
	}

	/**
	 * Zeichnet den Fußtext.
	 */
	private void drawFooter() {
		// textPaint is shared by all body text, so colour and alignment are restored below.
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Automatisch erstellt mit PhApp – Die Pharmazeutenapp", FOOTER_CENTER_X, FOOTER_Y, textPaint);
		// Schriftausrichtung wieder auf linksbündig setzen für den Rest der PDFs.
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(Color.BLACK);
	}

	/**
	 * Zeichnet das Logo der App.
	 */
	private void drawLogo() {
		// initPaints must run first: the top edge is one textPaint line height above
		// DEFAULT_TOP_Y.
		Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo, context.getTheme());
		Rect rect = new Rect();
		rect.set(LOGO_LEFT_X, (int) (DEFAULT_TOP_Y - PdfUtils.lineHeight(textPaint)), LOGO_RIGHT_X, (int) (DEFAULT_TOP_Y - PdfUtils.lineHeight(textPaint) + LOGO_HEIGHT));
		drawable.setBounds(rect);
		drawable.draw(canvas);
	}

	/**
	 * Zeichnet die Überschrift der Rezeptanforderung.
	 *
	 * @param patient Name und Geburtsdatum des Patienten, für den das Rezept angefordert wird.
	 * @param nextRow Zeile der Überschrift.
	 * @return next row.
	 */
	private int drawFollowUpHeading(String patient, int nextRow) {
		return drawTextAtRow("Anforderung eines Folgerezepts für " + patient, CONTENT_LEFT_X, nextRow, CONTENT_WIDTH, true, boldPaint);
	}

	/**
	 * Zeichnet die Kopfzeile mit Namen, Straße, Postleitzahl, Stadt und E-Mail der Kontaktkarte.
	 *
	 * @param contactCard Kontaktkarte.
	 */
	private void drawHeader(ContactCard contactCard) {
		bodyPaint.setTextAlign(Paint.Align.RIGHT);
		final List<String> nameCardElements = new ArrayList<>();
		final List<String> addressCardElements = new ArrayList<>();
		if (AppUtils.isNotBlank(contactCard.getName())) { nameCardElements.add(contactCard.getName()); }
		if (AppUtils.isNotBlank(contactCard.getStreet())) { addressCardElements.add(contactCard.getStreet()); }
		// Postal code and city are tested together. The line is added when either of them is set.
		if (AppUtils.isNotBlank(contactCard.getPostalCode() + contactCard.getCity())) { addressCardElements.add(contactCard.getPostalCode() + " " + contactCard.getCity()); }
		if (AppUtils.isNotBlank(contactCard.getEmail())) { nameCardElements.add(contactCard.getEmail()); }
		// After Html.fromHtml this becomes a bullet between non-breaking spaces, used as the join
		// separator.
		String padding = "&nbsp;&#8226;&nbsp;";
		bodyPaint.setTextAlign(Paint.Align.CENTER);
		String nameCard = TextUtils.join(Html.fromHtml(padding), nameCardElements);
		String addressCard = TextUtils.join(Html.fromHtml(padding), addressCardElements);
		// Both header lines are ellipsized to one line each, not wrapped.
		drawTextBlock(nameCard, HEADER_CENTER_X, HEADER_TOP_Y, HEADER_WIDTH, false, bodyPaint);
		float addressYPos = PdfUtils.lineHeight(bodyPaint) + ROW_SPACING + HEADER_TOP_Y;
		drawTextBlock(addressCard, HEADER_CENTER_X, addressYPos, HEADER_WIDTH, false, bodyPaint);
		// The accent-coloured rule sits half a line height below the address baseline.
		float lineYPos = addressYPos + PdfUtils.lineHeight(bodyPaint) / 2.0F;
		canvas.drawLine(CONTENT_LEFT_X, lineYPos, HEADER_RIGHT_X, lineYPos, gridPaint);
		bodyPaint.setTextAlign(Paint.Align.LEFT);
	}


	/**
	 * Zeichnet eine Zeile in der Medikamenten-Tabelle.
	 *
	 * @param nextRow Zeilennummer, in die das Arzneimittel aufgenommen wird.
	 * @param drugName Arzneimittelname bzw. Freitext.
	 * @param pzn Pharmazentralnummer für ein vorhandenes Medikament.
	 * @param comment Informationen über die Packungsgröße.
	 * @param dosage Anzahl.
	 * @return Nächste Zeile nach dem Zeichnen der Tabellenzeile.
	 */
	private int drawItemRow(int nextRow, String drugName, String pzn, String comment, String dosage) {
		return drawTableRow(nextRow, drugName, pzn, comment, dosage, textPaint);
	}

	/**
	 * Zeichnet eine Tabellen-Zeile, wobei je nach angegebenen Spalteninformationen die Trennlinien gezeichnet werden.
	 *
	 * @param nextRow Zeilennummer, in die das Arzneimittel aufgenommen wird.
	 * @param drugName Arzneimittelname bzw. Freitext.
	 * @param pzn Pharmazentralnummer für ein vorhandenes Medikament.
	 * @param comment Informationen über die Packungsgröße.
	 * @param dosage Anzahl.
	 * @param paint {@link Paint}.
	 * @return Nächste Zeile nach dem Zeichnen der Tabellenzeile.
	 */
	private int drawTableRow(int nextRow, String drugName, String pzn, String comment, String dosage,
			Paint paint) {
		// Advances before drawing. Each cell box spans from just below the previous baseline to
		// just below its own.
		nextRow = advanceRow(nextRow);
		// On a new page the header row is repeated first.
		if (nextRow <= 0) {
			// advanceRow returns 0 only after a page break. The header row is then drawn first on
			// the new page, and the item goes in the row after it.
			nextRow = advanceRow(drawTableRow(nextRow, "Handelsname", "PZN", "Packungsgr\u00f6\u00dfe", "Anzahl", boldPaint));
		}
		// Without PZN and comment, the column 1–2 and 2–3 dividers are left out. The column 3–4
		// divider is always drawn.
		boolean hasThreeColumns = AppUtils.isNotBlank(pzn) || AppUtils.isNotBlank(comment);
		drawTableGrid(nextRow, hasThreeColumns);
		// Cells are ellipsized to one line, so a table row always takes exactly one row and never
		// breaks the page itself.
		drawTextAtRow(drugName, TABLE_COL_1_LEFT_X, nextRow,
				(hasThreeColumns ? TABLE_COL_1_WIDTH : TABLE_COL_1_TO_3_WIDTH) - TABLE_HEADER_FILL_PADDING, false, paint);
		drawTextAtRow(pzn, TABLE_COL_2_LEFT_X, nextRow, TABLE_COL_2_WIDTH, false, paint);
		drawTextAtRow(comment, TABLE_COL_3_LEFT_X, nextRow, TABLE_COL_3_WIDTH, false, paint);
		// The count is right-aligned on the right edge of column 4. The paint is shared, so
		// alignment is reset afterwards.
		paint.setTextAlign(Paint.Align.RIGHT);
		drawTextAtRow(dosage, TABLE_COL_4_RIGHT_X, nextRow,
				TABLE_COL_4_WIDTH, false, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		// Returns the row just drawn. The next call advances past it.
		return nextRow;
	}

	/**
	 * Zeichnet die Linien einer Zeile.
	 *
	 * @param row Zeilennummer.
	 * @param hasThreeCols Ob die Spalten zwei und drei abgetrennt werden.
	 */
	private void drawTableGrid(int row, boolean hasThreeCols) {
		// Obere Startlinie
		canvas.drawLine(TABLE_LEFT_X, rowY(row - 1) + ROW_SPACING, TABLE_RIGHT_X,
				rowY(row - 1) + ROW_SPACING, linePaint);
		// Untere Endelinie
		canvas.drawLine(TABLE_LEFT_X, rowY(row) + ROW_SPACING, TABLE_RIGHT_X,
				rowY(row) + ROW_SPACING, linePaint);
		// Linke Endlinie
		canvas.drawLine(TABLE_LEFT_X, rowY(row - 1) + ROW_SPACING, TABLE_LEFT_X,
				rowY(row) + ROW_SPACING, linePaint);
		// Rechte Endlinie
		canvas.drawLine(TABLE_RIGHT_X, rowY(row - 1) + ROW_SPACING, TABLE_RIGHT_X,
				rowY(row) + ROW_SPACING, linePaint);
		// Every line of the box is offset by ROW_SPACING below the baselines of rows row−1 and
		// row.
		if (hasThreeCols) {
			// Linie die Spalte eins und zwei trennt
			canvas.drawLine(TABLE_COL_1_RIGHT_X, rowY(row - 1) + ROW_SPACING, TABLE_COL_1_RIGHT_X,
					rowY(row) + ROW_SPACING, linePaint);
			// Linie die Spalte zwei und drei trennt
			canvas.drawLine(TABLE_COL_2_RIGHT_X, rowY(row - 1) + ROW_SPACING, TABLE_COL_2_RIGHT_X,
					rowY(row) + ROW_SPACING, linePaint);
		}
		// Linie die Spalte drei und vier trennt
		canvas.drawLine(TABLE_COL_3_RIGHT_X, rowY(row - 1) + ROW_SPACING, TABLE_COL_3_RIGHT_X,
				rowY(row) + ROW_SPACING, linePaint);
	}

	/**
	 * Zeichnet den Schlusstext, oder ohne Schlusstext einen Dank und den Namen der Kontaktkarte.
	 */
	private void drawClosing(ContactCard contactCard, String closing, int nextRow) {
		// Needs a row number on the current page. A page break here restarts at row 0.
		String closingText;
		if (AppUtils.isNotBlank(closing)) {
			// Counts only explicit '\n' lines. Extra lines from wrapping go through
			// drawWrappedLines' own page break.
			int remainingLines = remainingLines(rowY(nextRow), textPaint);
			if (remainingLines < closing.split("\n").length) {
				newPage();
				nextRow = 0;
			}
			closingText = closing;
		}
		else {
			// Two rows are kept together: the thanks and the contact name.
			int remainingLines = remainingLines(rowY(nextRow), textPaint);
			if (remainingLines < 2) {
				newPage();
				nextRow = 0;
			}
			nextRow = drawTextAtRow("Vielen Dank", CONTENT_LEFT_X, nextRow, CONTENT_WIDTH, true, textPaint);
			closingText = contactCard.getName();
		}
		drawTextAtRow(closingText, CONTENT_LEFT_X, nextRow, CONTENT_WIDTH, true, textPaint);
	}

	/**
	 * Gibt die erhöhte Zeilennummer zurück, bzw. 0 nach einem Seitenumbruch.
	 *
	 * @param row Aktuelle Zeilennummer.
	 * @return Neue Zeilennummer.
	 */
	private int advanceRow(int row) {
		// 0 is returned only after a new page was started. drawTableRow depends on this to repeat
		// the table header.
		int remainingLines = remainingLines(rowY(row), textPaint);
		if (remainingLines < 1) {
			newPage();
			return 0;
		}
		else {
			return row + 1;
		}
	}

	/**
	 * Berechnet die Anzahl der verfügbaren Zeilen vor dem PDF-Seitenende.
	 *
	 * @param y Vertikale Koordinate im PDF-Koordinaten.
	 * @param paint {@link Paint}.
	 * @return Anzahl der Zeilen.
	 */
	private int remainingLines(float y, Paint paint) {
		float lineHeight = PdfUtils.lineHeight(paint);
		// Example with a line height of 15 at y = 72: (769 − 30 − 72) / 17.83 = 37.4, giving 37.
		// Past the limit the result is clamped to 0.
		return Math.max((int) ((BODY_BOTTOM_Y - (2 * lineHeight) - y) / (lineHeight + ROW_SPACING)), 0);
	}

	/**
	 * Initialisiert die Zeichenpinsel.
	 */
	private void initPaints() {
		// The bold face is applied to boldPaint only. Of the three text paints, only bodyPaint
		// gets an explicit text size.
		Typeface notoLight = Typeface.createFromAsset(context.getAssets(), "noto_sans_regular.ttf");
		Typeface notoMedium = Typeface.createFromAsset(context.getAssets(), "noto_sans_bold.ttf");
		bodyPaint.setColor(Color.BLACK);
		bodyPaint.setTypeface(notoLight);
		bodyPaint.setTextSize(11.0f);
		textPaint.setColor(Color.BLACK);
		textPaint.setTypeface(notoLight);
		boldPaint.setColor(Color.BLACK);
		boldPaint.setTypeface(notoMedium);
		linePaint.setColor(Color.BLACK);
		linePaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(context.getResources().getColor(R.color.colorAccentLight));
		gridPaint.setStrokeWidth(1);
	}

	/**
	 * Berechnet die absolute vertikale Position der angegebenen Zeile.
	 *
	 * @param row Zeilennummer.
	 * @return Vertikale Position in PDF-Koordinaten.
	 */
	private float rowY(int row) {
		// Every row uses textPaint's metrics, even when bodyPaint or boldPaint draws the text.
		return DEFAULT_TOP_Y + row * (PdfUtils.lineHeight(textPaint) + ROW_SPACING);
	}

	/**
	 * Fügt eine neue PDF-Seite dem Dokument hinzu und stellt sie als Seite für die Bearbeitung ein.
	 */
	private void newPage() {
		// PdfDocument allows only one open page, so the current one is finished before starting
		// the next.
		document.finishPage(page);
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 0).create();
		page = document.startPage(pageInfo);
		canvas = page.getCanvas();
		// Only the footer repeats on later pages. Logo, header, address and date appear on the
		// first page only.
		drawFooter();
	}

	/**
	 * Zeichnet einen Block von Text an einer bestimmten Position.
	 *
	 * @param text Der Text.
	 * @param x Horizontale Koordinate in PDF-Koordinaten.
	 * @param y Vertikale Koordinate in PDF-Koordinaten.
	 * @param width Breite der Textspalte.
	 * @param forceWrapping Ob der Text umgebrochen (true) oder am Ende abgeschnitten (false) wird.
	 * @param paint {@link Paint}.
	 * @return Anzahl der verbrauchten Zeilen.
	 */
	private int drawTextBlock(String text, float x, float y, float width, boolean forceWrapping, Paint paint) {
		// Blank text uses no rows and draws nothing.
		if (!AppUtils.isNotBlank(text)) { return 0; }
		TextPaint textPaint = new TextPaint(paint);
		if (forceWrapping) {
			// Each layout line gets a trailing '\n', so drawWrappedLines draws the same breaks.
			StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1, ROW_SPACING, false);
			StringBuilder newText = new StringBuilder();
			for (int line = 0; line < staticLayout.getLineCount(); line++) {
				String lineText = text.substring(staticLayout.getLineStart(line), staticLayout.getLineEnd(line));
				newText.append(lineText);
				if (!lineText.endsWith("\n")) { newText.append("\n"); }
			}
			text = newText.toString();
		}
		else {
			// Without wrapping, text wider than the width is cut with an ellipsis at the end.
			text = String.valueOf(TextUtils.ellipsize(text, textPaint, width, TextUtils.TruncateAt.END));
		}
		return drawWrappedLines(text, x, y, paint);
	}

	/**
	 * Zeichnet den Text an der angegebenen Reihe.
	 *
	 * @param text Der Text.
	 * @param x Horizontale Koordinate.
	 * @param row Eine Zeilennummer.
	 * @param width Breite der Textspalte.
	 * @param forceWrapping Ob der Text umgebrochen (true) oder am Ende abgeschnitten (false) wird.
	 * @param paint {@link Paint}.
	 * @return Zeilennummer nach dem Zeichnen des Textes.
	 */
	private int drawTextAtRow(String text, float x, int row, float width, boolean forceWrapping, Paint paint) {
		int incrementedRows = drawTextBlock(text, x, rowY(row), width, forceWrapping, paint);
		// A negative count means the text ended on a new page. Its absolute value is then the next
		// row there.
		if (incrementedRows >= 0) { return row + incrementedRows; }
		else {
			return incrementedRows * (-1);
		}
	}

	/**
	 * Speichert die Datei im App-Speicher.
	 */
	private File savePdf(PdfDocument document, String name) throws IOException {
		String fileName = name + ".pdf";
		File out = AppUtils.pdfDirectory(context);
		File file = new File(out, fileName);
		// An existing file of the same name is replaced. If createNewFile reports false, nothing
		// is written but the File is still returned.
		if (file.exists()) { file.delete(); }
		if(file.createNewFile()) {
			try (FileOutputStream stream = new FileOutputStream(file)) {
				document.writeTo(stream);
			}
		}
		return file;
	}

	/**
	 * Erstellt ein PDF-Dokument mit der Rezeptanforderung und speichert es im App-Speicher.
	 *
	 * @param patient Das Patient.
	 * @param medicationPlan {@link MedicationPlan}.
	 * @param prescription Die angeforderten Arzneimittel.
	 * @param heading Titel der Medikamenten-Tabelle.
	 * @param closing Schlusstext.
	 * @param addressCard {@link ContactCard} für den Adressblock.
	 * @param footerCard {@link ContactCard} für Kopfzeile, Datum und Schluss.
	 * @throws IOException falls die PDF Datei nicht geschrieben werden kann.
	 */
	public File createPdf(Patient patient, MedicationPlan medicationPlan, List<DoseTally> prescription, String heading,
			String closing, ContactCard addressCard, ContactCard footerCard) throws IOException {
		// Must run before any drawing, because line heights and the logo position depend on the
		// typefaces.
		initPaints();

		document = new PdfDocument();

		// Seiteninformation für die erste Seite.
		PdfDocument.PageInfo pageInfo =
				new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 0).create();

		page = document.startPage(pageInfo);
		canvas = page.getCanvas();

		drawLogo();

		drawFooter();

	    drawHeader(footerCard);

	    // The returned row is not used. The date row is fixed at 8, so extra address lines would
	    // overlap it.
	    drawAddressBlock(addressCard);

	    int nextRow = drawDate(footerCard,8);

		nextRow = drawFollowUpHeading(medicationPlan.getFullName() + ", " + medicationPlan.getPatientBirthdate(), nextRow);

		nextRow = drawMedicineList(prescription, heading, nextRow);

		// Together with the advance at the end of drawMedicineList, this leaves two row steps
		// before the closing.
		nextRow = advanceRow(nextRow);

		drawClosing(footerCard, closing, nextRow);

		// The last page must be finished before writeTo.
		document.finishPage(page);

		// Patient name plus the compact date. A second export with the same name and date
		// overwrites the first file.
		String fileName = medicationPlan.getPatientLastname() + "_" + medicationPlan.getPatientFirstname() + "_" + AppUtils.currentCompactDate();
		try {
			return savePdf(document, "Rezeptanforderung_" + fileName);
		} finally {
			document.close();
		}
	}
}
