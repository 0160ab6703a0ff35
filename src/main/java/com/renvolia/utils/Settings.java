/*
 * Wraps one private SharedPreferences file. load opens it and creates a single editor, set and
 * delete stage changes on that editor, and save commits them. Reads go to the stored preferences,
 * so staged changes show only after save. Call load before any other method.
 */
package com.renvolia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Settings {

	SharedPreferences settings = null;
	 
	SharedPreferences.Editor editor = null;
	
	public void load(Context context, String filename)
	{
	     settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
	     editor = settings.edit();		
	}

	public void save()
	{
	     editor.commit();
	}
	
	public String getString(String key) 
	{
	    return settings.getString(key, null);
	}
	
	/**
	 * Missing keys read as -1 here (null, -1 or false in the others), which can't be told apart
	 * from a stored value of the same; check contains first.
	 */
	public int getInt(String key) 
	{
	    return settings.getInt(key, -1);
	}
	
	public long getLong(String key) 
	{
	    return settings.getLong(key, -1);
	}

	public boolean getBoolean(String key) 
	{
	    return settings.getBoolean(key, false);
	}

	public boolean contains(String key)
	{
		return settings.contains(key);
	}
	
	public void set(String key, String value)
	{
		editor.putString(key, value);
	}

	public void set(String key, int value)
	{
		editor.putInt(key, value);
	}

	public void set(String key, long value)
	{
		editor.putLong(key, value);
	}

	public void set(String key, boolean value)
	{
		editor.putBoolean(key, value);
	}

	public void delete(String key)
	{
		editor.remove(key);
	}
	
	public Map<String, ?> getAll()
	{
		return settings.getAll();
	}
}
