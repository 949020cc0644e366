/*
 * Titles itself with the configured module's name and puts a ForumAccountFragment over the content
 * view, with only that module's id as its argument. refresh swaps in a new one whenever request
 * code 3 or 7 comes back with RESULT_OK.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.model.forum.ForumModule;

/**
 * The launcher: the account screen of the configured forum module.
 */
public final class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(((ApplicationContext) getApplicationContext()).configManager.forumModule.name);
        // After recreation the fragment manager restores the account fragment, so only a fresh
        // start builds one.
        if (savedInstanceState == null) {
            refresh();
        }
    }

    /** Shows the account screen anew, so it loads again. */
    public void refresh() {
        ForumModule module = ((ApplicationContext) getApplicationContext()).configManager.forumModule;
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", module.id);
        ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(args);
        // replace drops the current account fragment and adds a new one, whose fresh creation
        // makes it load again.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 is sign in, 7 is sign up.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            refresh();
        }
    }
}
