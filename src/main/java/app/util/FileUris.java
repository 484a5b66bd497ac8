/*
 * Builds and starts intents that let other apps view, share or mail files and text. Files leave
 * the app as content URIs from FileProvider under AUTHORITY, with read permission granted, and
 * mimeType picks their type from the extension. start launches directly, adding NEW_TASK for a
 * context that is not an Activity and swallowing ActivityNotFoundException. The create and build
 * methods instead return null when resolves finds no activity, leaving the launch to the caller.
 * sendIntent is the shared builder behind the SEND-based methods.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Intents that hand files, texts and mails to other apps through the app's FileProvider.
 */
public abstract class FileUris {
	/**
	 * FileProvider.getUriForFile throws IllegalArgumentException when no provider is declared with
	 * this authority or the file lies outside the provider's configured paths.
	 */
	public static final String AUTHORITY = "com.cynorex.papp.fileprovider";

	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, AUTHORITY, file);
	}

	private static String mimeType(File file) {
		String name = file.getName();
		// Without a dot, lastIndexOf gives -1 and the whole name becomes the extension: "README"
		// gives "readme".
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type != null ? type : "pdf".equals(extension) ? "application/pdf" : "*/*";
	}

	private static boolean resolves(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	private static void start(Context context, Intent intent) {
		try {
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppLog.printException(e);
		}
	}

	public static void viewFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getUriForFile(context, file), mimeType(file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(context, intent);
	}

	public static void openFile(Context context, File file) {
		viewFile(context, file);
	}

	public static void openUrl(Context context, String url) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void shareFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType(file));
		intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(context, file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(context, Intent.createChooser(intent, file.getName()));
	}

	public static void shareText(Context context, String subject, String remark, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Remark and text are joined by a newline; a null part is written as the text "null".
		intent.putExtra(Intent.EXTRA_TEXT, remark + "\n" + text);
		start(context, Intent.createChooser(intent, subject));
	}

	/**
	 * A send intent (with the files as streams) in a chooser; null when no app takes it.
	 */
	public static Intent buildChooserIntent(Context context, String chooserTitle, String to, String subject, String text, File... files) {
		Intent intent = sendIntent(context, to, null, subject, text, files);
		// The inner intent is checked before it is wrapped, since the chooser would otherwise
		// always be returned.
		return resolves(context, intent) ? Intent.createChooser(intent, chooserTitle) : null;
	}

	public static Intent createShareIntent(Context context, String subject, String to, String text, String body) {
		Intent intent = sendIntent(context, to, null, subject, text + "\n" + body);
		return resolves(context, intent) ? Intent.createChooser(intent, subject) : null;
	}

	public static Intent createShareIntent(Context context, String subject, String to, String text, String body, File attachment) {
		Intent intent = sendIntent(context, to, null, subject, text + "\n" + body, attachment);
		return resolves(context, intent) ? Intent.createChooser(intent, subject) : null;
	}

	/** A mailto: intent; null when no mail app resolves. */
	public static Intent createMailIntent(Context context, String to, String subject, String text, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + body);
		return resolves(context, intent) ? intent : null;
	}

	public static Intent createMailIntentWithAttachment(Context context, String to, String cc, String subject, String body, File file) {
		// Unlike the other builders, this one does not check resolves and never returns null.
		return Intent.createChooser(sendIntent(context, to, cc, subject, body, file), subject);
	}

	private static Intent sendIntent(Context context, String to, String cc, String subject, String text, File... files) {
		// No file or one file uses SEND and two or more use SEND_MULTIPLE; any attachment makes
		// the type octet-stream, otherwise it is text/plain.
		Intent intent = new Intent(files.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType(files.length > 0 ? "application/octet-stream" : "text/plain");
		// Blank recipients are left out instead of sent as empty addresses.
		if (AppUtils.isNotBlank(to)) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		if (AppUtils.isNotBlank(cc)) intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (files.length == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(context, files[0]));
		} else if (files.length > 1) {
			ArrayList<Uri> uris = new ArrayList<>();
			for (File file : files) uris.add(getUriForFile(context, file));
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		// The read grant is added even when there are no files.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
