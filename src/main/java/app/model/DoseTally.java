/*
 * Holds the per-entry state of a repeat-prescription pick; callers toggle, increment and decrement
 * it, and getCount always reports at least one.
 */
package app.model;

/**
 * Selection flag and package count of one entry for a repeat prescription: starts unselected
 * with one package; the count never drops below one.
 */
public class DoseTally {
    private final MedicationEntry entry;
    private int count = 1;
    private boolean active;

    public DoseTally(MedicationEntry entry) {
        this.entry = entry;
    }

    public MedicationEntry getEntry() { return entry; }
    public int getCount() { return count; }
    public boolean isActive() { return active; }
    public void toggle() { active = !active; }
    public void increment() { count++; }

    public void decrement() {
        // At one the call does nothing, so 1 stays 1.
        if (count > 1) count--;
    }
}
