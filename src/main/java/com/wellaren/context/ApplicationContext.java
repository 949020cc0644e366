/*
 * Builds the app-wide objects once in onCreate and keeps them in public fields that screens reach
 * by casting getApplicationContext().
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.forum.ForumManager;

/**
 * The app: its settings, the forum client and the stored credentials.
 */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public ForumManager forumManager;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        configManager = new ConfigManager(this);
        // Needs configManager first, since the client is built around its one forum module.
        forumManager = new ForumManager(configManager.forumModule);
        credentialStore = new CredentialStore(this);
    }
}
