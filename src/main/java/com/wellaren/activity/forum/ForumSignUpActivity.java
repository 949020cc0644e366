/*
 * Reuses the sign-in form and task, adding the user name field and making register call
 * ForumManager.signUp.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.naa.songs.telugu.knr.group.R;
import com.wellaren.forum.ForumManager;
import com.wellaren.net.api.ApiResult;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sign-up form of the module ARG_MODULE_ID: registers the member on the forum, then signs in and
 * finishes as the sign-in form does.
 */
public final class ForumSignUpActivity extends ForumSignInActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.user_name).setVisibility(View.VISIBLE);
    }

    @Override
    protected ApiResult<?> register(ForumManager forumManager, String userName, String email, String password) throws IOException, JSONException {
        // A refused sign-up returns here unsuccessful, so the sign-in step is skipped and the
        // forum's message is shown.
        return forumManager.signUp(moduleId, userName, email, password);
    }
}
