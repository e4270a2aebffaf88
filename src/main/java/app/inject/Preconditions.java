package app.inject;

/**
 * Simple static methods to verify object references at the start of other methods.
 */
public final class Preconditions {

	/**
	 * Ensures that an object reference is not null.
	 * 
	 * @throws IllegalStateException
	 *             if {@code reference} is null.
	 * @param reference
	 *            the object reference to check for nullity.
	 * @param cls
	 *            the expected class type.
	 */
	public static <T> void requireSet(T reference, Class<T> cls) {
		// Unlike requireNonNull, null here throws IllegalStateException naming the class, e.g.
		// "java.lang.String must be set".
		if (reference == null) {
			throw new IllegalStateException(cls.getCanonicalName() + " must be set");
		}
	}

	/**
	 * Ensures that an object reference is not null.
	 * 
	 * @throws NullPointerException
	 *             if {@code reference} is null.
	 * @param reference
	 *            the object reference to check for nullity.
	 */
	public static <T> T requireNonNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		// Returns the reference so the check can sit inside an assignment.
		return reference;
	}

	/**
	 * Ensures that an object reference not null.
	 * 
	 * @throws NullPointerException
	 *             if {@code reference} is null.
	 * @param reference
	 *            the object reference to check for nullity.
	 * @param message
	 *            a custom message to be the {@link NullPointerException} message.
	 */
	public static <T> T checkNotNull(T reference, String message) {
		// Same as requireNonNull, but the exception carries the given message.
		if (reference == null) {
			throw new NullPointerException(message);
		}
		return reference;
	}
}
