/*
 * An immutable value. All four fields are set once by the constructor and returned unchanged, with
 * no check for null or duplicate codes. sortIndex is a plain int, and any ordering by it is left
 * to callers.
 */
package model;

/**
 * One dosage unit of the catalog (PharmaCatalog): sort index, BMP code, short name, description.
 */
public class DosageUnit {
	private final int sortIndex;
	private final String code;
	private final String name;
	private final String description;

	public DosageUnit(int sortIndex, String code, String name, String description) {
		this.sortIndex = sortIndex;
		this.code = code;
		this.name = name;
		this.description = description;
	}

	public int getSortIndex() { return sortIndex; }
	public String getCode() { return code; }
	public String getName() { return name; }
	public String getDescription() { return description; }
}
