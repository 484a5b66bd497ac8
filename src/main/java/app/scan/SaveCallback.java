/*
 * Receives whether a scanned plan was saved and the related id.
 */
package app.scan;

public interface SaveCallback {
	public void onResult(boolean saved, long id);
}
