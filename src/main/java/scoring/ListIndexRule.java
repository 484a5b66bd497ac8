/*
 * The wanted index is computed once for the whole list. For example, with an index function of
 * size - 1 and the category at positions 1 and 3 of four groups, position 1 differs from 3, so the
 * result is miss. Two groups of the category always miss, because only one position can be wanted.
 */
package scoring;

import java.util.List;
import java.util.function.Function;

import app.model.MedicationCategory;
import app.model.MedicationGroup;

/**
 * Every group of the category must sit at the index the function gives (e.g. first or last):
 * match when all do (or none is there), else miss.
 */
public class ListIndexRule implements ScoreRule {
	private final int match;
	private final int miss;
	private final MedicationCategory category;
	private final Function<List<MedicationGroup>, Integer> index;

	public ListIndexRule(int match, int miss, MedicationCategory category, Function<List<MedicationGroup>, Integer> index) {
		this.match = match;
		this.miss = miss;
		this.category = category;
		this.index = index;
	}

	@Override
	public int score(List<MedicationGroup> groups) {
		int wanted = index.apply(groups);
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).getCategory().getName().equals(category.getName()) && i != wanted) {
				return miss;
			}
		}
		return match;
	}
}
