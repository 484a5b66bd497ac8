/*
 * Builds escaped HTML strings that describe a Monograph: a label with the name, a bulleted list of
 * its medications, and the advice for its highest score.
 */
package app.text;

import android.text.Html;

import cyreno.model.DrugItem;
import cyreno.model.Monograph;

/**
 * HTML fragments for the details of a monograph (one substance or product in several medications).
 */
public class CheckTextFormatter {

    public static String formatTitle(Monograph monograph) {
        // Only the exact type "SUBSTANCE" gives Wirkstoff; any other value, including null, gives
        // Präparat.
        String label = "SUBSTANCE".equals(monograph.getCommonType()) ? "Wirkstoff" : "Präparat";
        return label + ": " + Html.escapeHtml(monograph.getCommon());
    }

    /**
     * The medications that share it, one line each.
     */
    public static String formatText(Monograph monograph) {
        StringBuilder text = new StringBuilder();
        for (Object medication : monograph.getMedications()) {
            // Each element is cast to DrugItem.Medication, and names are escaped so that markup in
            // them shows as text.
            text.append("\u2022 ").append(Html.escapeHtml(((DrugItem.Medication) medication).getName())).append("<br/>");
        }
        return text.toString();
    }

    public static String formatMeasure(Monograph monograph) {
        return Html.escapeHtml(ScoreTexts.getActionText(monograph.getMaxScore()));
    }
}
