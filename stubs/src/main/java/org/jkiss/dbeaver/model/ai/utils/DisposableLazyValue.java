// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.utils;

/**
 * A value created on first use and released by {@link #dispose()}; the next use creates it anew.
 */
public abstract class DisposableLazyValue<T, E extends Exception> {
    private T value;

    protected abstract T initialize() throws E;

    protected abstract void onDispose(T disposedValue);

    public synchronized T getInstance() throws E {
        if (value == null) {
            value = initialize();
        }
        return value;
    }

    public synchronized void dispose() {
        if (value != null) {
            T disposedValue = value;
            value = null;
            onDispose(disposedValue);
        }
    }
}
