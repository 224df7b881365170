package app.storage.prefs;

/**
 * Common interface for saving and retrieving preference values from key-value store
 */
public interface PreferenceStore
{
	/**
	 * Each method is keyed by preference name, and a getter's default is returned when no value is
	 * stored.
	 */
	boolean contains(String prefName);
	boolean getBoolean(String prefName, boolean defaultValue);
	String getString(String prefName, String defaultValue);
	void putString(String prefName, String value);
}
