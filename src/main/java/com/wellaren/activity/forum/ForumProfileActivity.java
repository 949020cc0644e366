/*
 * Hosts ProfileTabsFragment, which gets this activity's intent extras as arguments through the
 * base class.
 */
package com.wellaren.activity.forum;

import android.support.v4.app.Fragment;

import com.wellaren.activity.FragmentHostActivity;
import com.wellaren.forum.account.ProfileTabsFragment;

public final class ForumProfileActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new ProfileTabsFragment();
    }
}
