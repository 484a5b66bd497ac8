/*
 * A predicate over a MedicationGroup, used by the scoring rules to pick out groups.
 */
package filter;

import app.model.MedicationGroup;

/**
 * Predicate over a section group.
 */
public interface GroupFilter {
	boolean matches(MedicationGroup group);
}
