/*
 * Keys each value by the module id in a private preferences file, so modules never share stored
 * credentials.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumModule;

/**
 * Each forum module's email and password, kept in the app's preferences across starts. A null value
 * removes the stored one.
 */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getEmail(ForumModule module) {
        // For module id 5 the key is EMAIL_5; null comes back when nothing is stored.
        return preferences.getString("EMAIL_" + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("PASSWORD_" + module.id, null);
    }

    public void setEmail(ForumModule module, String email) {
        // apply writes to disk in the background; later reads already see the new value.
        preferences.edit().putString("EMAIL_" + module.id, email).apply();
    }

    public void setPassword(ForumModule module, String password) {
        preferences.edit().putString("PASSWORD_" + module.id, password).apply();
    }
}
