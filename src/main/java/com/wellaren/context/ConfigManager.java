/*
 * Reads the settings JSON once when built and keeps its values in final fields; a missing key or
 * malformed file stops construction with IllegalStateException.
 */
package com.wellaren.context;

import android.content.Context;

import com.naa.songs.telugu.knr.group.R;
import com.wellaren.model.forum.ForumModule;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Scanner;

/**
 * The app's settings, read from res/raw/app_settings.json: the theme colours and the forum module.
 */
public final class ConfigManager {
    public final Config config = new Config();
    public final ForumModule forumModule;

    public static final class Config {
        /** "DARK" for the dark screens, anything else for the light ones. */
        public String PrimaryBgColor;
        /** The action bar's colour, as Color.parseColor reads it. */
        public String ActionBarBgColor;
    }

    public ConfigManager(Context context) {
        try (Scanner in = new Scanner(context.getResources().openRawResource(R.raw.app_settings), "UTF-8")) {
            // The \\A delimiter makes the scanner return the whole resource as one token.
            JSONObject settings = new JSONObject(in.useDelimiter("\\A").next());
            config.PrimaryBgColor = settings.getString("PrimaryBgColor");
            config.ActionBarBgColor = settings.getString("ActionBarBgColor");
            JSONObject forum = settings.getJSONObject("forumModule");
            // getLong and getString throw for a missing key, so id, name and url are all required.
            forumModule = new ForumModule(forum.getLong("id"), forum.getString("name"), forum.getString("url"));
        } catch (JSONException ex) {
            // Wrapped as unchecked, so the app fails at start-up rather than running without
            // settings.
            throw new IllegalStateException("res/raw/app_settings.json is malformed", ex);
        }
    }
}
