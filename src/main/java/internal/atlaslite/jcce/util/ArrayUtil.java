package internal.atlaslite.jcce.util;

/**
 * Array helpers.
 */
public final class ArrayUtil {
	private ArrayUtil() {
	}

	/**
	 * Indicates if the array is {@code null} or empty.
	 *
	 * @param values the array
	 * @return {@code true} if empty
	 */
	public static boolean isEmpty(final char[] values) {
		return values == null || values.length == 0;
	}
}
