/*
 * Wraps the app's private SharedPreferences file with a reader and one editor, and keeps a
 * language map that translate() reads. The map is static, so every AppPrefs instance sees the map
 * the last loadLanguage call set. applyFont must run after loadLanguage for a layout's texts to
 * change. showLanguageDialog reads the stored lang_list, writes the chosen symbol as lang and
 * restarts MainActivity, so the new language arrives on the next start.
 */
package com.xd.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, its keys and the texts of the language the server sent.
 */
public class AppPrefs {
    public static final String FILE = "xd_vpn";
    public final SharedPreferences reader;
    public final SharedPreferences.Editor editor;
    public final Secrets crypto = new Secrets();
    private final Activity activity;
    /**
     * Static and empty at first, so until loadLanguage runs, translate returns every key
     * unchanged.
     */
    private static JSONObject language = new JSONObject();

    public AppPrefs(Activity activity) {
        this.activity = activity;
        reader = activity.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = reader.edit();
    }

    /**
     * The key's text in the loaded language, else the key itself.
     */
    public String translate(String key) {
        // optString with a fallback gives the key itself for a missing key, so an untranslated
        // "Language" shows as "Language"; a non-string value comes back as its string form.
        return language.optString(key, key);
    }

    /**
     * Takes lang_content: a flat key to text object for the language the request named.
     */
    public void loadLanguage(JSONObject content) {
        // Replaces the whole map rather than merging, so keys missing from the new content fall
        // back to the key text.
        language = content;
    }

    /**
     * Every TextView under the view, buttons too, gets its text through translate() and the app's
     * typeface.
     */
    public void applyFont(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // The view's current text is the lookup key, so layouts must hold the keys; a second
            // pass over the same view looks up the already translated text.
            textView.setText(translate(textView.getText().toString()));
            textView.setTypeface(Typeface.SANS_SERIF);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i));
            }
        }
    }

    /**
     * Lists lang_list. A choice stores its symbol as lang and reopens MainActivity, whose next
     * initialize brings that language.
     */
    public void showLanguageDialog() {
        JSONArray languages;
        try {
            // With no stored list the "[]" default gives an empty dialog; a list that fails to
            // parse ends the method with no dialog at all.
            languages = new JSONArray(reader.getString("lang_list", "[]"));
        } catch (JSONException e) {
            return;
        }
        String[] names = new String[languages.length()];
        for (int i = 0; i < names.length; i++) {
            // Names keep the array's order, so the clicked index `which` picks the same entry
            // below.
            names[i] = languages.optJSONObject(i).optString("name");
        }
        new AlertDialog.Builder(activity)
                .setTitle(translate("Language"))
                .setItems(names, (dialog, which) -> {
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so the restarted activity already reads the new lang.
                    editor.putString("lang", languages.optJSONObject(which).optString("symbol")).apply();
                    Intent restartIntent = new Intent(activity, MainActivity.class);
                    // The current activity finishes before the new one starts, so a fresh
                    // MainActivity is created rather than this one being reused.
                    activity.finish();
                    activity.startActivity(restartIntent);
                })
                .show();
    }
}
