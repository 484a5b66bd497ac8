package app.util;

import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupingUtils {
	/**
	 * Returns the first matching group, or −1. A null groupName never matches.
	 */
	public static int indexOfGroup(List<MedicationGroup> list, String groupName) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getCategory().getName().equals(groupName)) { return i; }
		}
		return -1;
	}

	public static List<MedicationEntry> flattenGroups(List<MedicationGroup> list) {
		// Keeps group order, then entry order within each group.
		List<MedicationEntry> newList = new ArrayList<>();
		for (MedicationGroup group : list) {
			newList.addAll(group.getEntries());
		}
		return newList;
	}

	/**
	 * Fasst aufeinanderfolgende Einträge mit gleichem Abschnittstitel zu Gruppen zusammen.
	 *
	 * @return Eine Liste der Gruppen.
	 */
	public static List<MedicationGroup> groupByKey(List<MedicationEntry> list) {
		// Only consecutive runs are merged. A title that reappears later starts a second group. An
		// empty list gives an empty result.
		List<MedicationGroup> groups = new ArrayList<>();
		for (MedicationEntry medEntry : list) {
			// Vergleiche den Abschnittstitel des Eintrags mit dem aktuellen Gruppennamen. Wenn nicht übereinstimmend, neue Gruppe anfangen
			if (groups.size() == 0 || !groups.get(groups.size() - 1).getCategory().getName().equals(medEntry.getSectionTitle())) {
				groups.add(new MedicationGroup(MedicationCategory.fromName(medEntry.getSectionTitle())));
			}
			// Überspringe den Eintrag, wenn er eine Abschnittsüberschrift ist
			if (medEntry.isSectionHeader()) {
				// A section header still opens its group, so a header with no entries yields an
				// empty group.
				continue;
			}
			groups.get(groups.size() - 1).addEntry(medEntry);
		}
		return groups;
	}
}
