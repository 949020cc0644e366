/*
 * Base class for the forum tests, run under Robolectric. Before each test it loads a local forum
 * server from a fixture file, takes the app's ApplicationContext and its forum module, and points
 * the module's URL at the server; after each test it stops the server. The helpers find rows and
 * menu items by their visible text and build the options menu fresh on each call. waitFor
 * alternates main-looper idling with short sleeps so that work from background threads can post
 * its results.
 */
package com.wellaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.naa.songs.telugu.knr.group.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // This is the app's own module object, so a test that changes its config or url changes
        // what every activity loads.
        module = app.configManager.forumModule;
        // Every request now goes to the local server; a test that wants a different server sets
        // the URL again.
        module.url = forum.url();
        // Android before 7.0 refuses activity starts from the application context for every target; Android 15 does so below 24.
        app.getApplicationInfo().targetSdkVersion = 23;
    }

    @After
    public void stopForum() {
        forum.stop();
    }

    /** Stores a member's credentials, as a past sign-in left them. */
    protected void storeCredentials(String email, String password) {
        // Both values are stored for the module, and the next start signs in with them while it
        // loads.
        app.credentialStore.setEmail(module, email);
        app.credentialStore.setPassword(module, password);
    }

    /** Launches the app and waits until the account has loaded. */
    protected MainActivity startMain() throws Exception {
        // setup() runs create, start, resume and visible in one call.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The forum card becomes visible only after the account load has ended, so this waits for
        // that load.
        waitFor(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The options menu that the activity's fragments make. */
    public static Menu menu(FragmentActivity activity) {
        // A new MenuBuilder each time, so the items reflect the activity's current state; only the
        // create step runs, not onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Picks Refresh in the activity's options menu. */
    public static void refresh(FragmentActivity activity) {
        // Selecting through onMenuItemSelected reaches the activity's and fragments' handlers as a
        // real tap would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(R.id.menu_refresh));
    }

    /** Taps the row of a card that shows this text. */
    public static void tap(View card, String text) {
        // Only the card's direct children count as rows, and the first one containing the text is
        // clicked, so a repeated text picks the upper row.
        for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) {
            if (texts(((ViewGroup) card).getChildAt(i)).contains(text)) {
                ((ViewGroup) card).getChildAt(i).performClick();
                return;
            }
        }
        // The failure lists the card's texts to show which rows were there.
        throw new AssertionError("No row " + text + " in " + texts(card));
    }

    /** Runs the main looper until the condition holds, while background loads finish. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of idling plus a 10 ms sleep, about 10 seconds in all; the condition
        // is checked before each round, so one that already holds costs nothing.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last check after the loop makes a condition that never held fail the test with "timed
        // out".
        assertTrue("timed out", condition.call());
    }

    /** The non-empty texts that a view shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden or empty TextView is skipped, but the children of a hidden ViewGroup are still
        // walked and counted if they are visible themselves.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first walk, so a view's own text comes before its children's, in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
