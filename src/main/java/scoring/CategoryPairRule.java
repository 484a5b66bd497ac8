/*
 * Scores an ordering by counting adjacent pairs. For example, with first matching A and second
 * matching B, groups [A, B, A, B] contain two such pairs and score 2 × bonus. A list with fewer
 * than two groups scores 0.
 */
package scoring;

import java.util.List;

import app.model.MedicationCategory;
import app.model.MedicationGroup;
import filter.GroupFilter;

/**
 * Gives the bonus for every pair of adjacent groups where the first matches a and the second b.
 */
public class CategoryPairRule implements ScoreRule {
	private final int bonus;
	private final GroupFilter first;
	private final GroupFilter second;

	/**
	 * Categories are compared by name, not by identity.
	 */
	public CategoryPairRule(int bonus, MedicationCategory first, MedicationCategory second) {
		this(bonus, group -> group.getCategory().getName().equals(first.getName()),
				group -> group.getCategory().getName().equals(second.getName()));
	}

	public CategoryPairRule(int bonus, GroupFilter first, GroupFilter second) {
		this.bonus = bonus;
		this.first = first;
		this.second = second;
	}

	@Override
	public int score(List<MedicationGroup> groups) {
		int acc = 0;
		for (int i = 0; i + 1 < groups.size(); i++) {
			if (first.matches(groups.get(i)) && second.matches(groups.get(i + 1))) {
				acc += bonus;
			}
		}
		return acc;
	}
}
