/*
 * Maps a patient's sex between the stored int code and the text forms used in exports and imports;
 * fromCode and fromString both fall back to NONE instead of failing.
 */
package app.model;

/**
 * Sex of a patient. The code is the position in R.array.gender_array / R.array.Geschlecht; the
 * symbol is the BMP and JSON value, the label the ATHINA value, the description the printed word.
 */
public enum Gender {
    NONE(0, "", "", ""),
    MALE(1, "M", "m", "männlich"),
    FEMALE(2, "W", "w", "weiblich"),
    DIVERSE(3, "D", "d", "divers"),
    UNDETERMINED(4, "X", "x", "unbestimmt");

    private final int code;
    private final String symbol;
    private final String label;
    private final String description;

    Gender(int code, String symbol, String label, String description) {
        this.code = code;
        this.symbol = symbol;
        this.label = label;
        this.description = description;
    }

    public int getCode() { return code; }
    public String getSymbol() { return symbol; }
    public String getLabel() { return label; }
    public String getDescription() { return description; }

    /** Unknown codes (e.g. the column default -1) give NONE. */
    public static Gender fromCode(int code) {
        // A linear scan over the five constants: for example, 2 gives FEMALE, and 7 or -1 gives
        // NONE.
        for (Gender gender : values()) {
            if (gender.code == code) return gender;
        }
        return NONE;
    }

    /** Takes the symbol, label or description in any case; blank or unknown gives NONE. */
    public static Gender fromString(String value) {
        // Blank input returns before the loop, so NONE's empty strings are never matched.
        if (value == null || value.trim().isEmpty()) return NONE;
        String v = value.trim();
        for (Gender gender : values()) {
            // Symbol and label differ only in case, so " w ", "W" and "Weiblich" all give FEMALE
            // after trimming.
            if (gender.symbol.equalsIgnoreCase(v) || gender.label.equalsIgnoreCase(v) || gender.description.equalsIgnoreCase(v)) {
                return gender;
            }
        }
        return NONE;
    }
}
