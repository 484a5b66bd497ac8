/*
 * Two-argument operation whose result type is left open, hence Object.
 */
package app.function;

/**
 * Binds or matches two objects; a matcher returns a Boolean.
 */
public interface MatchPredicate {
	Object test(Object target, Object value);
}
