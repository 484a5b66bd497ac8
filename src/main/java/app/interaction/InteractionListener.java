/*
 * Callback pair for one check: onCheckResult brings the missing PZNs, the display items and the
 * check date, while onCheckFailed carries no details. InteractionChecker always calls them on the
 * main thread.
 */
package app.interaction;

import cyreno.model.ParcelableBase;

import java.util.ArrayList;
import java.util.Date;

/**
 * Receives the outcome of an interaction check.
 */
public interface InteractionListener {
    void onCheckResult(boolean allFound, ArrayList<String> missingPzns, ArrayList<ParcelableBase> checkItems, Date checkDate);

    void onCheckFailed();
}
