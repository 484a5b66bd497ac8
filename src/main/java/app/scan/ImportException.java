/*
 * Unchecked, so it can pass through callbacks that declare no exceptions.
 */
package app.scan;

/**
 * A plan file that cannot be read; wraps the parser's error.
 */
public class ImportException extends RuntimeException {
	public ImportException(Throwable cause) {
		super(cause);
	}
}
