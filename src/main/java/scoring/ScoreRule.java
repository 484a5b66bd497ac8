/*
 * Implementations score a whole ordering of groups at once, not single groups.
 */
package scoring;

import java.util.List;

import app.model.MedicationGroup;

/**
 * One layout rule over the order of the section groups; a total of at least 0 is a valid order.
 */
public interface ScoreRule {
	int score(List<MedicationGroup> groups);
}
