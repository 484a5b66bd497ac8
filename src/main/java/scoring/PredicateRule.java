/*
 * Looks only at adjacent pairs, so a matching group at the end of the list is never checked. A
 * single group or an empty list scores match.
 */
package scoring;

import java.util.List;

import app.model.MedicationGroup;
import filter.GroupFilter;

/**
 * A group that matches the first filter may only be followed by a group that matches the second:
 * miss when one is not, else match.
 */
public class PredicateRule implements ScoreRule {
	private final int match;
	private final int miss;
	private final GroupFilter first;
	private final GroupFilter next;

	public PredicateRule(int match, int miss, GroupFilter first, GroupFilter next) {
		this.match = match;
		this.miss = miss;
		this.first = first;
		this.next = next;
	}

	@Override
	public int score(List<MedicationGroup> groups) {
		for (int i = 0; i + 1 < groups.size(); i++) {
			if (first.matches(groups.get(i)) && !next.matches(groups.get(i + 1))) {
				return miss;
			}
		}
		return match;
	}
}
