package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * The logger a caller hands to a client.
 */
public interface CommonLogger {
	/**
	 * Indicates if messages at the level are logged.
	 *
	 * @param level the level
	 * @return {@code true} if logged
	 */
	boolean isLoggable(Level level);

	/**
	 * Logs a message.
	 *
	 * @param level the level
	 * @param message the message
	 */
	void log(Level level, String message);
}
