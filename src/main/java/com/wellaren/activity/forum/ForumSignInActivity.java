/*
 * A form whose submit button starts a background task. The task first calls register, and when
 * that yields null or a success it copies the email and password into the shared ForumManager
 * fields and signs in to the module. The outcome comes back in onPostExecute, where a success is
 * stored per module and anything else is reported. Subclasses change only register, which is how
 * sign-up reuses the whole flow.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.naa.songs.telugu.knr.group.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.ForumManager;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.net.api.ApiResult;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ErrorLogger;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sign-in form of the module ARG_MODULE_ID. A sign-in that the forum accepts keeps the email and
 * password in the credential store and finishes with RESULT_OK; a refusal shows the forum's message
 * and the form stays.
 */
public class ForumSignInActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // Without the extra the id is 0, which getModule only finds if a module has that id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap reads the three fields anew; user_name is read here even when register
                // does not use it.
                new SubmitTask(text(R.id.user_name), text(R.id.email), text(R.id.password)).execute();
            }
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /** Runs before the sign-in; a result that is not a success stops it. Sign-up registers here. */
    protected ApiResult<?> register(ForumManager forumManager, String userName, String email, String password) throws IOException, JSONException {
        // null tells doInBackground that nothing was registered, so it goes straight to sign-in.
        return null;
    }

    private final class SubmitTask extends AsyncLoadTask {
        private final String userName;
        private final String email;
        private final String password;

        SubmitTask(String userName, String email, String password) {
            this.userName = userName;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // Disabled until onPostExecute, so a second tap can't start another sign-in meanwhile.
            findViewById(R.id.submit).setEnabled(false);
        }

        @Override
        protected Object doInBackground() {
            try {
                ApiResult<?> result = register(appContext.forumManager, userName, email, password);
                if (result == null || result.success) {
                    // signIn reads the manager's email and password fields, so they must be set
                    // before it is called.
                    appContext.forumManager.setCredentials(email, password);
                    result = appContext.forumManager.signIn(moduleId);
                }
                return result;
            } catch (Exception ex) {
                // Any failure, network or JSON, ends as null, which onPostExecute shows as the
                // unreachable message.
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            ApiResult<?> apiResult = (ApiResult<?>) result;
            findViewById(R.id.submit).setEnabled(true);
            if (apiResult != null && apiResult.success) {
                ForumModule module = appContext.forumManager.getModule(moduleId);
                appContext.credentialStore.setEmail(module, email);
                appContext.credentialStore.setPassword(module, password);
                setResult(RESULT_OK);
                finish();
            } else {
                // Clears the shared fields so credentials that did not sign in stay out of later
                // calls.
                appContext.forumManager.setCredentials(null, null);
                Toast.makeText(ForumSignInActivity.this, apiResult != null && apiResult.message != null
                        ? apiResult.message : getString(R.string.forum_unreachable), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
