/*
 * onCreate asks the subclass for newFragment only on a fresh start, since a recreated activity
 * gets its fragment back from the fragment manager.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows one fragment, with the intent's extras as its arguments.
 */
public abstract class FragmentHostActivity extends AppCompatActivity {

    protected abstract Fragment newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = newFragment();
            Bundle extras = getIntent().getExtras();
            // Without extras the fragment still gets an empty bundle, so getArguments is non-null.
            fragment.setArguments(extras != null ? extras : new Bundle());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
