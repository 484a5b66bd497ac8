/*
 * An immutable holder of the five dosage strings, set once in the constructor. The getters return
 * them exactly as given, with no parsing, trimming or null check. Whether the four time slots or
 * the text are used is left entirely to the code that reads them.
 */
package model;

/**
 * The doses typed into the medication screen: morning, noon, evening and night, and the one
 * dosage text used instead of them.
 */
public class DosageAmounts {
    private final String morning;
    private final String noon;
    private final String evening;
    private final String night;
    private final String text;

    public DosageAmounts(String morning, String noon, String evening, String night, String text) {
        this.morning = morning;
        this.noon = noon;
        this.evening = evening;
        this.night = night;
        this.text = text;
    }

    public String getMorning() {
        return morning;
    }

    public String getNoon() {
        return noon;
    }

    public String getEvening() {
        return evening;
    }

    public String getNight() {
        return night;
    }

    public String getText() {
        return text;
    }
}
