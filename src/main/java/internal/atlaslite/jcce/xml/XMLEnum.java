package internal.atlaslite.jcce.xml;

/**
 * An enumeration with an XML representation of its constants.
 *
 * @param <E> the enumeration type
 */
public interface XMLEnum<E> {
	/**
	 * Gets the constant with the XML value.
	 *
	 * @param value the XML value
	 * @return the constant; {@code null} if none
	 */
	E fromXml(String value);

	/**
	 * Gets the XML value of this constant.
	 *
	 * @return the XML value
	 */
	String toXml();

	/**
	 * Gets all the constants.
	 *
	 * @return the constants
	 */
	E[] enumValues();
}
