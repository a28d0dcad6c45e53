package internal.atlaslite.jcce.util;

/**
 * Number helpers.
 */
public final class NumberUtil {
	private NumberUtil() {
	}

	/**
	 * Parses a long value.
	 *
	 * @param value the text to parse
	 * @param fallback the value returned when the text is not a number
	 * @return the parsed value or the fallback
	 */
	public static long parseLong(final String value, final long fallback) {
		try {
			return Long.parseLong(value.trim());
		} catch (final NumberFormatException | NullPointerException x) {
			return fallback;
		}
	}
}
