// Stand-in for the host application's API, which is not available here.
package org.jkiss.utils.function;

/**
 * A function that may throw a checked exception.
 */
@FunctionalInterface
public interface ThrowableFunction<T, R, E extends Throwable> {
    R apply(T value) throws E;
}
