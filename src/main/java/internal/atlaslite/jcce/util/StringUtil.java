package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.util.Collection;

/**
 * String helpers.
 */
public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Indicates if the string is non-{@code null} and non-empty.
	 *
	 * @param value the string to test
	 * @return {@code true} if defined
	 */
	public static boolean isDefined(final String value) {
		return value != null && !value.isEmpty();
	}

	/**
	 * Returns {@code null} for an empty string, else the value.
	 *
	 * @param value the string
	 * @return the value or {@code null}
	 */
	public static String notEmpty(final String value) {
		return isDefined(value) ? value : null;
	}

	/**
	 * Joins the values with the separator.
	 *
	 * @param values the values to join
	 * @param separator the separator to put between values
	 * @return the joined string
	 */
	public static String toSingleString(final Collection<? extends String> values, final String separator) {
		return String.join(separator, values);
	}

	/**
	 * Adds a label line at the builder's terse level.
	 *
	 * @param log the log builder
	 * @param label the label text
	 * @param indent the indent level
	 */
	public static void labelTerse(final LogMessageBuilder log, final String label, final int indent) {
		log.appendTerse(indent, label);
	}
}
