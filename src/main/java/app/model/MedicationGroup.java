/*
 * Pairs a category with a mutable list of entries kept in insertion order.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One run of entries with the same section title.
 */
public class MedicationGroup {
    private final MedicationCategory category;
    private final List<MedicationEntry> entries = new ArrayList<>();

    public MedicationGroup(MedicationCategory category) {
        this.category = category;
    }

    public MedicationCategory getCategory() { return category; }
    /**
     * Returns the live list, so a caller's changes change the group.
     */
    public List<MedicationEntry> getEntries() { return entries; }
    public void addEntry(MedicationEntry entry) { entries.add(entry); }
}
