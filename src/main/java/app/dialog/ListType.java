/*
 * Which empty list ListPickerDialog reports; each value selects its own title and text.
 */
package app.dialog;

public enum ListType {
	PLANS_LIST,
	MEDS_LIST
}
