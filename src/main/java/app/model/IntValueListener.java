/*
 * Single-method interface, so a lambda can supply the action.
 */
package app.model;

/**
 * Action of a swipe button, given the adapter position.
 */
public interface IntValueListener {
    void onValue(int position);
}
