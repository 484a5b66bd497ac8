/*
 * Picks one fixed German advice string per score band.
 */
package app.text;

/**
 * Advice for an interaction without its own action text, by the same score bands as the result
 * list: 0 none, 3 to 5 and 6 to 8 monitor or avoid, above 8 contraindicated, else unknown.
 */
public class ScoreTexts {
	public static String getActionText(int score) {
		// Scores 1 and 2 and negative scores fall through to the unknown text; for example, 4
		// gives the monitor text and 9 the contraindicated one.
		if (score == 0) {
			return "Keine Maßnahmen erforderlich.";
		} else if (score >= 3 && score <= 5) {
			return "Kombination überwachen; bei Beschwerden Arzt oder Apotheke fragen.";
		} else if (score >= 6 && score <= 8) {
			return "Kombination möglichst vermeiden; Rücksprache mit Arzt oder Apotheke.";
		} else if (score > 8) {
			return "Kombination kontraindiziert; nicht ohne ärztliche Rücksprache anwenden.";
		}
		return "Bewertung unbekannt; Rücksprache mit Arzt oder Apotheke.";
	}
}
