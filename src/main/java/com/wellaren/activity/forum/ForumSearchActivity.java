package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * The forum's search results screen, started with ARG_MODULE_ID and ARG_SEARCH_QUERY; it shows its title.
 */
public final class ForumSearchActivity extends AppCompatActivity {
}
