/*
 * Every value goes through the one private SharedPreferences handle the constructor opens, so put
 * and getString always see the same store.
 */
package com.Video.instagram.b;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named store of strings, kept in the app's SharedPreferences of that name; packageName and flag
 * are taken as the callers pass them. getString gives null when nothing is stored under key.
 */
public class PreferenceStore {

    SharedPreferences preferences;

    public PreferenceStore(Context context, String name, String packageName, boolean flag) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // apply saves to disk in the background, but a getString right after it already returns
        // the new value.
        preferences.edit().putString(key, value).apply();
    }
}
