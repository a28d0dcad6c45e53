package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * Gathers indented lines at a terse or a verbose level and hands them to the logger as one
 * message when closed: all lines at the verbose level when the logger takes it, else the terse
 * lines at the terse level.
 */
public class LogMessageBuilder implements AutoCloseable {
	private final Level m_terse;
	private final Level m_verbose;
	private final CommonLogger m_logger;
	private final StringBuilder m_terseLines = new StringBuilder();
	private final StringBuilder m_allLines = new StringBuilder();

	/**
	 * Creates a builder.
	 *
	 * @param terse the terse level
	 * @param verbose the verbose level
	 * @param logger the logger to hand the message to
	 */
	public LogMessageBuilder(final Level terse, final Level verbose, final CommonLogger logger) {
		m_terse = terse;
		m_verbose = verbose;
		m_logger = logger;
	}

	/**
	 * Indicates if the logger takes the verbose level.
	 *
	 * @return {@code true} if verbose lines are logged
	 */
	public boolean isLoggableVerbose() {
		return m_logger.isLoggable(m_verbose);
	}

	/**
	 * Indicates if the logger takes every level.
	 *
	 * @return {@code true} in debug mode
	 */
	public boolean isDebugMode() {
		return m_logger.isLoggable(Level.ALL);
	}

	/**
	 * Adds a line at the terse level.
	 *
	 * @param indent the indent level
	 * @param line the text
	 */
	public void appendTerse(final int indent, final String line) {
		append(m_terseLines, indent, line);
		append(m_allLines, indent, line);
	}

	/**
	 * Adds a line at the verbose level.
	 *
	 * @param indent the indent level
	 * @param line the text
	 */
	public void appendVerbose(final int indent, final String line) {
		append(m_allLines, indent, line);
	}

	private static void append(final StringBuilder lines, final int indent, final String line) {
		if (lines.length() > 0)
			lines.append('\n');
		lines.append("  ".repeat(Math.max(indent, 0))).append(line);
	}

	/**
	 * Hands the gathered lines to the logger.
	 */
	@Override
	public void close() {
		if (isLoggableVerbose()) {
			if (m_allLines.length() > 0)
				m_logger.log(m_verbose, m_allLines.toString());
		} else if (m_terseLines.length() > 0 && m_logger.isLoggable(m_terse)) {
			m_logger.log(m_terse, m_terseLines.toString());
		}
	}
}
