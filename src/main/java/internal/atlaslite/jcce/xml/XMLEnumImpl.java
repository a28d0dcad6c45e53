package internal.atlaslite.jcce.xml;

/**
 * Shared implementation of {@link XMLEnum} look-ups.
 */
public final class XMLEnumImpl {
	private XMLEnumImpl() {
	}

	/**
	 * Gets the constant of {@code type} whose XML value is {@code value}.
	 *
	 * @param value the XML value
	 * @param type any constant of the enumeration
	 * @param <E> the enumeration type
	 * @return the constant; {@code null} if none
	 */
	public static <E extends XMLEnum<E>> E fromXml(final String value, final XMLEnum<E> type) {
		for (final E e : type.enumValues()) {
			if (e.toXml().equals(value))
				return e;
		}
		return null;
	}
}
