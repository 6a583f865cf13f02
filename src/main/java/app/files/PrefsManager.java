/*
 * Wraps one SharedPreferences object in a lazily created shared instance. Writes go through a
 * single editor that beginEdit opens: put calls collect on it and commit writes them, and before
 * beginEdit both are ignored. Reads go straight to the preferences.
 */
package app.files;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Process-wide singleton. setPreferences must run before any getter or beginEdit.
 */
public class PrefsManager
{
	private static PrefsManager instance;

	private SharedPreferences preferences;

	/**
	 * beginEdit replaces this editor, so any puts not yet committed are dropped.
	 */
	private Editor editor;

	private PrefsManager()
	{

	}

	/**
	 * Created on the first call; later calls return that same instance.
	 */
	public static PrefsManager getInstance()
	{
		if (instance == null)
		{
			instance = new PrefsManager();
		}
		return instance;
	}

	public void setPreferences(SharedPreferences preferences)
	{
		this.preferences = preferences;
	}

	@SuppressLint("CommitPrefEdits")
	public void beginEdit()
	{
		editor = preferences.edit();
	}

	public void putString(String key, String value)
	{
		if (editor != null)
		{
			editor.putString(key, value);
		}
	}

	public void putBoolean(String key, boolean value)
	{
		if (editor != null)
		{
			editor.putBoolean(key, value);
		}
	}

	public void putInt(String key, int value)
	{
		if (editor != null)
		{
			editor.putInt(key, value);
		}
	}

	public void commit()
	{
		if (editor != null)
		{
			// commit writes synchronously and its boolean result is discarded; the editor stays
			// set, so later puts reuse it.
			editor.commit();
		}
	}

	public String getString(String key, String dfValue)
	{
		return preferences.getString(key, dfValue);
	}

	public boolean getBoolean(String key, boolean dfValue)
	{
		return preferences.getBoolean(key, dfValue);
	}

	public int getInt(String key, int dfValue)
	{
		return preferences.getInt(key, dfValue);
	}
}
