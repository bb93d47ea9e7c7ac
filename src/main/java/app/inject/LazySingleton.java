package app.inject;

import javax.inject.Provider;

/**
 * Caches the first result of the delegate's get() and returns it on every later call. It uses
 * double-checked locking on the volatile instance field.
 */
public final class LazySingleton<T> implements Provider<T> {
	/**
	 * A sentinel that no delegate can return, so a null result still counts as initialized and is
	 * never computed again.
	 */
	private static final Object UNINITIALIZED = new Object();
	private volatile Provider<T> delegate;
	private volatile Object instance = UNINITIALIZED;

	private LazySingleton(Provider<T> provider) {
		delegate = provider;
	}

	public static <P extends Provider<T>, T> Provider<T> of(P provider) {
		Preconditions.requireNonNull(provider);
		// already wrapped, no need to wrap again
		if (provider instanceof LazySingleton)
			return provider;
		return new LazySingleton<T>(provider);
	}

	/**
	 * Returns newInstance unchanged, unless a non-sentinel value is already stored and differs
	 * from it.
	 */
	public static Object reentrantCheck(Object currentInstance, Object newInstance) {
		boolean isReentrant = currentInstance != UNINITIALIZED && currentInstance != newInstance;
		if (isReentrant) {
			throw new IllegalStateException("Scoped provider was invoked recursively returning "
					+ "different results: " + currentInstance + " & " + newInstance + ". This is "
					+ "likely due to a circular dependency.");
		}
		return newInstance;
	}

	@Override
	public T get() {
		Object currentInstance = instance;
		if (currentInstance == UNINITIALIZED) {
			synchronized (this) {
				currentInstance = instance;
				if (currentInstance == UNINITIALIZED) {
					Object newInstance = delegate.get();
					// Re-read inside the lock. The lock is reentrant, so a recursive get() from
					// inside delegate.get() on the same thread may already have stored a value.
					reentrantCheck(instance, newInstance);
					instance = newInstance;
					// null out the reference to the provider. We are never going to need it again,
					// so we can make it eligible for GC.
					delegate = null;
					currentInstance = newInstance;
				}
			}
		}
		// The instance field only ever holds the value returned by the delegate.
		@SuppressWarnings("unchecked")
		T instanceCast = (T) currentInstance;
		return instanceCast;
	}
}
