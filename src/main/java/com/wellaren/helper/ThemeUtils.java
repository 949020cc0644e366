/*
 * Static helper that tints an activity's support action bar from the ActionBarBgColor setting.
 */
package com.wellaren.helper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Gives the activity's action bar the app's configured colour. */
    public static void apply(Activity activity) {
        // The cast requires an AppCompatActivity; any other Activity throws ClassCastException.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
            // Color.parseColor throws IllegalArgumentException when the setting is not a colour it
            // reads.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.configManager.config.ActionBarBgColor)));
        }
    }
}
