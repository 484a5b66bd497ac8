/*
 * An interface, so layout code can be given any way of measuring fonts.
 */
package app.print;

/**
 * Measures the width of a text in points at a font size.
 */
public interface TextMeasurer {
	float measureText(String text, float size);
}
