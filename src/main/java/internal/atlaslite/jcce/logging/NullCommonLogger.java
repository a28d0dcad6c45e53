/*
 * Discards all logging: isLoggable answers false for every level, so LogMessageBuilder.close never
 * hands it a message.
 */
package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * A logger that logs nothing.
 */
public final class NullCommonLogger implements CommonLogger {
	/** The shared instance. */
	public static final NullCommonLogger INSTANCE = new NullCommonLogger();

	/**
	 * Private, so the stateless INSTANCE is the only one made.
	 */
	private NullCommonLogger() {
	}

	@Override
	public boolean isLoggable(final Level level) {
		return false;
	}

	@Override
	public void log(final Level level, final String message) {
	}
}
