package app.inject;

import provider.InstanceProvider;

/**
 * A {@link InstanceProvider} implementation that memoizes the result of another
 * {@link InstanceProvider} using double-checked locking.
 */
public final class DoubleCheckProvider<T> implements InstanceProvider<T> {

	/**
	 * Sentinel distinct from any factory result, so a null result still counts as created and is
	 * cached.
	 */
	public static final Object UNINITIALIZED = new Object();

	public volatile InstanceProvider<T> factory;
	public volatile Object instance = UNINITIALIZED;

	public DoubleCheckProvider(InstanceProvider<T> factory) {
		this.factory = factory;
	}

	/**
	 * Wraps the given provider such that the instance is only created once.
	 * If provider is an instance of DoubleCheckProvider simply return it.
	 */
	public static <P extends InstanceProvider<T>, T> InstanceProvider<T> create(P delegate) {
		Preconditions.requireNonNull(delegate);
		// Already memoizing, so a second wrapper would only add another lock.
		if (delegate instanceof DoubleCheckProvider<?>) {
			return delegate;
		}
		return new DoubleCheckProvider<>(delegate);
	}

	public static Object checkRecursion(Object first, Object second) {
		// A factory that calls back into this provider on the same thread sets instance first,
		// because the lock is reentrant; a differing outer result means a cycle.
		if (first != UNINITIALIZED && first != second) {
			throw new IllegalStateException("Scoped provider was invoked recursively returning "
					+ "different results: " + first + " & " + second + ". This is likely due to a "
					+ "circular dependency.");
		}
		return second;
	}

	/**
	 * @see InstanceProvider#get()
	 */
	@SuppressWarnings("unchecked")
	// cast only happens when result comes from the factory
	@Override
	public T get() {
		/*
		 * A 2-field variant of Double Checked Locking.
		 */
		Object result = instance;
		if (result == UNINITIALIZED) {
			synchronized (this) {
				// Re-read under the lock, since another thread may have finished between the
				// unlocked read and acquiring it.
				result = instance;
				if (result == UNINITIALIZED) {
					result = factory.get();
					instance = checkRecursion(instance, result);
					/* Null out the reference to the provider. We are never going to need it again,
					 * so we can make it eligible for GC. */
					factory = null;
				}
			}
		}
		return (T) result;
	}
}
