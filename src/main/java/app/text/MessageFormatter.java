/*
 * A thin wrapper over MessageFormat; an apostrophe in the pattern quotes text and must be doubled
 * to be printed.
 */
package app.text;

import java.text.MessageFormat;

public class MessageFormatter {
	/**
	 * Fills the {0}, {1}, ... placeholders of pattern with args.
	 */
	public static String format(String pattern, Object[] args) {
		return MessageFormat.format(pattern, args);
	}
}
