// Stand-in for App Inventor's runtime, the host that loads this extension.
package com.google.appinventor.components.runtime;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/** Values kept in the app's SharedPreferences as JSON, so that each reads back with its type. */
public class TinyDB {
    private final SharedPreferences preferences;

    public TinyDB(ComponentContainer container) {
        // Always namespace TinyDB1; App Inventor's TinyDB can change it.
        preferences = container.$form().getSharedPreferences("TinyDB1", 0);
    }

    public void StoreValue(String tag, Object value) {
        preferences.edit().putString(tag, new JSONArray().put(value).toString()).apply();
    }

    public Object GetValue(String tag, Object valueIfTagNotThere) {
        String stored = preferences.getString(tag, null);
        if (stored == null) {
            return valueIfTagNotThere;
        }
        try {
            return new JSONArray(stored).get(0);
        } catch (JSONException e) {
            throw new IllegalStateException("TinyDB value of " + tag + " is not JSON", e);
        }
    }
}
