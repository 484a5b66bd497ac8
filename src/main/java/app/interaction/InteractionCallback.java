/*
 * One-method callback that reports the error flag, the PZNs the server knows and the contingent
 * reminder.
 */
package app.interaction;

import cyreno.model.Reminder;

import java.util.Set;

/**
 * Answer to the question which PZNs the interaction database knows.
 */
public interface InteractionCallback {
    void onResult(boolean hasError, Set<String> knownPzns, Reminder contingent);
}
