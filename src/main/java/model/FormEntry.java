/*
 * An immutable value. DrugSearchHelper.fillEntry uses the name of the entry PharmaCatalog.findForm
 * returns for a code when the drug database gives no form text.
 */
package model;

/**
 * One dosage form of the catalog (PharmaCatalog): code, short name, description.
 */
public class FormEntry {
	private final String code;
	private final String name;
	private final String description;

	public FormEntry(String code, String name, String description) {
		this.code = code;
		this.name = name;
		this.description = description;
	}

	public String getCode() { return code; }
	public String getName() { return name; }
	public String getDescription() { return description; }
}
