package app.inject;

public final class Preconditions {

	/**
	 * Returns non-null if it's not null. Throws NPE otherwise.
	 *
	 * @param reference to be checked
	 * @param <T> Object with a possible null reference
	 * @return the same object as in the parameter
	 */
	public static <T> T requireNonNull(T reference) {
		if (reference == null)
			throw new NullPointerException();
		return reference;
	}

	/**
	 * Returns non-null if it's not null. Throw a custom NPE message if it is.
	 *
	 * @param reference to be checked
	 * @param message custom message for the NPE
	 * @param <T> Object with a possible null reference
	 * @return the same object as in the parameter
	 */
	public static <T> T requireNonNullWithMessage(T reference, String message) {
		if (reference == null)
			throw new NullPointerException(message);
		return reference;
	}

	/**
	 * When instance is null this throws IllegalStateException, for example "java.lang.String must
	 * be set". Otherwise it does nothing and returns nothing.
	 */
	public static <T> void checkSet(T instance, Class<T> type) {
		if (instance == null) {
			throw new IllegalStateException(type.getCanonicalName() + " must be set");
		}
	}
}
