/*
 * Single-method callback, generic in its result type, so a lambda can implement it.
 */
package app.callback;

/**
 * Receives the result of an asynchronous call or a choice.
 */
public interface ApiCallback<T> {
	void onResult(T value);
}
