package internal.atlaslite.jcce.net.content;

/**
 * Base of the content readers whose content can be formatted for a log.
 */
public abstract class ContentFormatterBase {
	private JsonLoggingContentFormatter m_formatter;

	/**
	 * Sets the formatter of the content for the log.
	 *
	 * @param formatter the formatter; {@code null} to log the content as is
	 */
	public void setFormatter(final JsonLoggingContentFormatter formatter) {
		m_formatter = formatter;
	}

	/**
	 * Formats the content for the log.
	 *
	 * @param content the content
	 * @return the content to log
	 */
	public String formatForLog(final String content) {
		return (m_formatter != null) ? m_formatter.format(content) : content;
	}
}
