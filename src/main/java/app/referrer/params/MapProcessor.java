package app.referrer.params;

import java.util.Map;

/**
 * Converts a string map into another map
 */
public interface MapProcessor
{
	/**
	 * Implementations return the converted map; the input map is the only source.
	 */
	Map<String, String> process( Map<String, String> params );
}
