/*
 * Backs the preference store with one private Android SharedPreferences file opened in the
 * constructor; reads return the caller's default when the stored value has another type.
 */
package app.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * SharedPreferences based preference store
 */
public class SharedPreferencesStore implements PreferenceStore
{

	private final SharedPreferences preferences;

	public SharedPreferencesStore( Context context )
	{
		// Every instance opens the same named file, so separate instances see the same values.
		preferences = context.getSharedPreferences( "tenjinInstallPreferences", Context.MODE_PRIVATE );
	}


	//returns if preferences contain the name
	@Override
	public boolean contains(String prefName)
	{
		return preferences.contains( prefName );
	}

	@Override
	public boolean getBoolean(String prefName, boolean defaultValue)
	{
		try
		{
			return preferences.getBoolean( prefName, defaultValue);
		}
		catch ( ClassCastException e )
		{
			Log.e("AttributionSdk", "Tried to retrieve value from shared prefs but got " + e.getLocalizedMessage() );
			return defaultValue;
		}
	}

	@Override
	public String getString(String prefName, String defaultValue)
	{
		try
		{
			return preferences.getString( prefName, defaultValue);
		}
		catch ( ClassCastException e )
		{
			Log.e("AttributionSdk", "Tried to retrieve value from shared prefs but got " + e.getLocalizedMessage() );
			return defaultValue;
		}
	}

	@Override
	public void putString(String prefName, String value)
	{
		// apply() updates memory at once and writes to disk in the background, so a failed disk
		// write is not reported here.
		preferences.edit().putString(prefName, value).apply();
	}
}
