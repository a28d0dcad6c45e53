package internal.atlaslite.jcce.json;

import java.util.Map;

/**
 * Takes the JSON object that a {@link JSONParser} parsed.
 */
public interface JSONObjectHandler {
	/**
	 * Handles the parsed object.
	 *
	 * @param object the members of the object as plain Java values
	 * @throws JSONParseException if the object is not of the expected form
	 */
	void handleObject(Map<String, Object> object) throws JSONParseException;
}
