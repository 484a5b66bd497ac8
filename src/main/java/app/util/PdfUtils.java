/*
 * Provides file and PDF helpers: a byte copy between files, an encrypted copy of a PDF, the line
 * height of a Paint for text layout, and printing of a finished PDF file. The print path hands
 * PrintManager an adapter whose onLayout reports a single document, and whose onWrite then streams
 * the file's bytes into the descriptor that the print framework supplies.
 */
package app.util;

import pdfgeom.PageSize;

import pdf.PdfReader;
import pdf.PdfWriter;
import pdf.WriterProperties;
import pdf.PdfDocument;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.widget.Toast;

import com.cynorex.papp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PdfUtils {
	/**
	 * Kopiert eine Datei. Tut nichts, wenn eine der Dateien null ist.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		// If either file is null, the method returns without copying and without throwing.
		if ((dst == null) || (src == null)) { return; }
		if (!dst.exists()) { dst.createNewFile(); }
		InputStream in = new FileInputStream(src);
	     OutputStream out = new FileOutputStream(dst);
	     byte[] buf = new byte[1024];
	     int len;
	     // read returns -1 at end of stream, so the loop ends there; a 1024-byte buffer is written
	     // back only up to len.
	     while ((len = in.read(buf)) > 0){
			out.write(buf, 0, len);
			}
	     in.close();
	     out.close();
	}
	public static void encryptFile(File input, File output, String password) throws IOException {

		// The source is opened by its absolute path, and its pages are later copied into a second
		// document that encrypts on write.
		PdfDocument pdf = new PdfDocument (new PdfReader (input.getAbsolutePath ()));

		FileOutputStream fos = new FileOutputStream (output);

		// Das Passwort dient als Benutzer- und Besitzerpasswort.
		PdfWriter writer = new PdfWriter (fos, new WriterProperties ().
				setStandardEncryption (password.getBytes (), password.getBytes (), 2052, 3));

		PdfDocument pdfout = new PdfDocument (writer);

		pdfout.setDefaultPageSize (PageSize.A4);

		// Page numbers start at 1, so the range 1 to getNumberOfPages covers every page.
		pdf.copyPagesTo (1, pdf.getNumberOfPages (), pdfout);

		pdfout.close ();
}

	/**
	 * Berechnet die Zeilenhöhe eines Pinsels.
	 */
	static float lineHeight(Paint paint) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// ascent is negative, so subtracting it adds the height above the baseline; for example,
		// ascent -10, descent 3 and leading 1 give 14.
		return metrics.leading + paint.descent() - paint.ascent();
	}

	public static void printPdf(final Activity activity, String jobName, final File file, boolean isLandscape){
			PrintDocumentAdapter pda = new PrintDocumentAdapter() {
				@Override
				public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, final CancellationSignal cancellationSignal, final PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
					if (cancellationSignal.isCanceled()) {
						callback.onLayoutCancelled();
					}
					else {
						PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(file.getName());
						builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
						PrintDocumentInfo info = builder.build();
						// Passing true marks the layout as changed, so the framework goes on to
						// call onWrite.
						callback.onLayoutFinished(info, true);
					}
				}

				@Override
				public void onWrite(final PageRange[] pageRanges, final ParcelFileDescriptor fileDescriptor, final CancellationSignal cancellationSignal, final PrintDocumentAdapter.WriteResultCallback callback) {
					InputStream is = null;
					OutputStream os = null;
					try {
						is = new FileInputStream(file);
						os = new FileOutputStream(fileDescriptor.getFileDescriptor());

						byte[] buf = new byte[1024];
						int len;
						while ((len = is.read(buf)) > 0) {
							os.write(buf, 0, len);
						}
						// The whole file is always sent, whatever pageRanges asked for, and the
						// callback is told that it holds all pages.
						callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
					} catch (Exception e) {
						// On failure a toast is shown and the print job is told.
						Toast.makeText(activity, activity.getString(R.string.an_exception_was_thrown), Toast.LENGTH_SHORT).show();
						callback.onWriteFailed(e.getMessage());
					} finally {
						// The callback has already been answered here, so close errors are only
						// logged.
						try {
							if (is != null) { is.close(); }
							if (os != null) { os.close(); }
						} catch (IOException e) {
							AppLog.saveException(activity, e);
						}
					}
				}

			};
			PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
			// isLandscape picks A4 landscape or portrait as the starting media size for the print
			// dialog.
			printManager.print(jobName, pda, new PrintAttributes.Builder()
					.setMediaSize(isLandscape ? PrintAttributes.MediaSize.ISO_A4.asLandscape() : PrintAttributes.MediaSize.ISO_A4.asPortrait())
					.build());
	}
}
