package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * The forum's messages screen, started with ARG_MODULE_ID; it shows its title.
 */
public final class ForumMessageActivity extends AppCompatActivity {
}
