package internal.atlaslite.jcce.net;

import java.io.IOException;

/**
 * Reads a response body.
 *
 * @param <T> the type read
 */
public interface ResponseReader<T> {
	/**
	 * Reads the body.
	 *
	 * @param content the response body
	 * @return the object read
	 * @throws IOException if the body cannot be read
	 */
	T read(String content) throws IOException;
}
