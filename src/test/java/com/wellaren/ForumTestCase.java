package com.wellaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the forum stand-in for each test and points the app's forum module at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
    protected ForumServer forum;
    protected ApplicationContext app;
    protected ForumModule module;

    @Before
    public void startForum() throws Exception {
        forum = new ForumServer(Paths.get("stubs/forumserver/forum.json"));
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        module = app.configManager.forumModule;
        module.url = forum.url();
    }

    @After
    public void stopForum() {
        forum.stop();
    }

    /** Stores a member's credentials, as a past sign-in left them. */
    protected void storeCredentials(String email, String password) {
        app.credentialStore.setEmail(module, email);
        app.credentialStore.setPassword(module, password);
    }

    /** Runs the main looper until the condition holds, while background loads finish. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** The non-empty texts that a view shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
