/*
 * Stores, reads, encodes and deletes photo files under the app's private files/images directory.
 * Paths are plain strings: a blank path, or one that is not a regular file, counts as no photo, so
 * the loaders return null or "" instead of failing. decodeImage and encodeImage convert between a
 * file and a single-line Base64 string. The alias methods all forward to the same few
 * implementations.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.cynorex.papp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Profile photos, kept as files in files/images/.
 */
public abstract class BitmapLoader {
	private static File imageDir(Context context) {
		File dir = new File(context.getFilesDir(), "images");
		// Called on every lookup so the directory exists before any file is created or listed; the
		// mkdirs result is ignored.
		dir.mkdirs();
		return dir;
	}

	public static File createImageFile(Context context) throws IOException {
		// createTempFile adds a unique part to the name, so a new photo never overwrites an old
		// one.
		return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", imageDir(context));
	}

	public static boolean exists(String path) {
		return AppUtils.isNotBlank(path) && new File(path).isFile();
	}

	public static boolean hasFile(String path) { return exists(path); }
	public static boolean hasBitmap(String path) { return exists(path); }
	public static boolean isBitmap(String path) { return exists(path); }

	/** The decoded file, or null when there is none. */
	public static Bitmap loadBitmap(String path) {
		// decodeFile also returns null for a file it cannot decode.
		return exists(path) ? BitmapFactory.decodeFile(path) : null;
	}

	public static Bitmap loadBitmap(Context context, String path) { return loadBitmap(path); }
	public static Bitmap load(String path) { return loadBitmap(path); }
	public static Bitmap toBitmap(String path) { return loadBitmap(path); }

	public static int placeholderResId() { return R.drawable.profile_placeholder; }
	public static int placeholderResource() { return placeholderResId(); }
	public static int getDefaultImage() { return placeholderResId(); }

	public static void deleteFile(String path) {
		// The delete result is ignored, so a missing file is not an error.
		if (AppUtils.isNotBlank(path)) new File(path).delete();
	}

	public static void deleteImageFile(String path) { deleteFile(path); }

	/** Deletes every stored photo. */
	public static void clearDiskCache(Context context) {
		File[] files = imageDir(context).listFiles();
		if (files == null) return;
		// Only the directory's direct entries are removed.
		for (File file : files) file.delete();
	}

	/** The file as Base64, "" when there is none. */
	public static String encodeImage(String path) {
		if (!exists(path)) return "";
		try (FileInputStream in = new FileInputStream(path)) {
			// NO_WRAP keeps the whole image on one line, with no line breaks.
			return Base64.encodeToString(AppUtils.readBytes(in), Base64.NO_WRAP);
		} catch (IOException e) {
			AppLog.printException(e);
			return "";
		}
	}

	/** Writes the Base64 bytes into a new image file and returns its path ("" for blank input). */
	public static String decodeImage(Context context, String base64) {
		if (!AppUtils.isNotBlank(base64)) return "";
		try {
			File file = createImageFile(context);
			try (FileOutputStream out = new FileOutputStream(file)) {
				// Malformed Base64 throws IllegalArgumentException, which is caught below like an
				// I/O error and gives "".
				out.write(Base64.decode(base64, Base64.NO_WRAP));
			}
			return file.getAbsolutePath();
		} catch (IOException | IllegalArgumentException e) {
			AppLog.printException(e);
			return "";
		}
	}
}
