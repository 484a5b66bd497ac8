/*
 * Function from one element of type T to a result of type R.
 */
package app.util;

public interface Mapper<T, R> {
    R apply(T element);
}
