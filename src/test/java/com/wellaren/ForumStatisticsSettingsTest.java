/*
 * Checks the statistics screen against three forums: the local server, a small HTTP server that
 * sends only the figures a test chooses, and a stopped forum. A row appears only for a figure the
 * forum sends, the card hides when none are left, and Refresh loads again. It then checks the
 * settings screen, which keeps a signature for each module id under a key ending in that id, and
 * which finishes at once when no module id is given.
 */
package com.wellaren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.naa.songs.telugu.knr.group.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forum.ForumManager;
import com.wellaren.model.forum.ForumModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ForumStatisticsSettingsTest extends ForumTestCase {

    @Test
    public void statisticsShowTheForumsFiguresAndFollowItsData() throws Exception {
        tap(startMain().findViewById(R.id.card_forum), "Statistics");
        FragmentActivity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View card = statistics.findViewById(R.id.card_statistics_stats);
        // The card stays hidden until the load ends, so waiting on its visibility waits for the
        // data.
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        // After the card title, each label is followed by its value.
        assertEquals(asList("Statistics", "Threads", "3", "Posts", "6", "Members", "3", "Active members", "2", "Online", "1", "Guests online", "1"),
                texts(card));

        // Another manager signs up and signs in a new member on the same server; on refresh
        // Members rises from 3 to 4 and Online from 1 to 2.
        ForumManager otherApp = new ForumManager(new ForumModule(2, "Forum", forum.url()));
        otherApp.signUp(2, "ravi", "ravi@example.com", "ravi-pass");
        otherApp.setCredentials("ravi@example.com", "ravi-pass");
        otherApp.signIn(2);
        refresh(statistics);
        waitFor(() -> texts(card).equals(asList("Statistics", "Threads", "3", "Posts", "6", "Members", "4", "Active members", "2",
                "Online", "2", "Guests online", "1")));
        // Tapping a row shows its value as a toast.
        tap(card, "Members");
        assertEquals("4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsLeaveOutMissingFiguresAndShowTheEmptyViewWithoutAny() throws Exception {
        // The answer is kept in a one-element array so the handler lambda always sends the current
        // one, which the test swaps before refreshing.
        final String[] answer = {"{\"success\": true, \"data\": {\"totalMembers\": 1200}}"};
        // Port 0 asks the system for a free loopback port; a backlog of 0 uses the system default.
        HttpServer partialForum = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same answer, so whichever endpoint the statistics load calls
        // receives it.
        partialForum.createContext("/", exchange -> {
            // The length counts characters, which equals the byte count here because both answers
            // are ASCII.
            exchange.sendResponseHeaders(200, answer[0].length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer[0].getBytes("UTF-8"));
            }
        });
        partialForum.start();
        // Builds the base URL from the chosen host and port, ending in a slash as ForumModule.url
        // expects.
        module.url = "http://" + partialForum.getAddress().getHostString() + ":" + partialForum.getAddress().getPort() + "/";
        try {
            FragmentActivity statistics = openStatistics();
            View card = statistics.findViewById(R.id.card_statistics_stats);
            waitFor(() -> card.getVisibility() == View.VISIBLE);
            // Only the figure that was sent gets a row, with its value grouped as 1,200.
            assertEquals(asList("Statistics", "Members", "1,200"), texts(card));

            // An empty data object leaves no figures, so the card must hide and the empty view
            // must show.
            answer[0] = "{\"success\": true, \"data\": {}}";
            refresh(statistics);
            waitFor(() -> statistics.findViewById(R.id.empty).getVisibility() == View.VISIBLE && card.getVisibility() == View.GONE);
        } finally {
            // Stopping in finally frees the port even when an assertion fails; the 0 means no
            // delay.
            partialForum.stop(0);
        }
    }

    @Test
    public void withTheForumDownStatisticsShowTheEmptyView() throws Exception {
        // With the server stopped every request fails, so the load ends with the empty view
        // instead of the card.
        forum.stop();
        FragmentActivity statistics = openStatistics();
        waitFor(() -> statistics.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, statistics.findViewById(R.id.card_statistics_stats).getVisibility());
    }

    @Test
    public void settingsKeepEachModulesSignature() throws Exception {
        // Two module ids on separate activities check that one signature does not overwrite the
        // other.
        typeSignature(7, "Seven's signature");
        typeSignature(8, "Eight's signature");

        assertEquals("Seven's signature", PreferenceManager.getDefaultSharedPreferences(app).getString("FORUM_SETTINGS_SIGNATURE_7", null));
        assertEquals("Eight's signature", PreferenceManager.getDefaultSharedPreferences(app).getString("FORUM_SETTINGS_SIGNATURE_8", null));
        // Reopening module 7 must show the stored value in the preference.
        assertEquals("Seven's signature", signature(openSettings(new Intent().putExtra("ARG_MODULE_ID", 7L)), 7).getText());
    }

    @Test
    public void settingsWithoutAModuleFinish() {
        // Without ARG_MODULE_ID the activity finishes during setup.
        assertTrue(openSettings(new Intent()).isFinishing());
    }

    private FragmentActivity openStatistics() {
        return Robolectric.buildActivity(ForumStatisticsActivity.class, new Intent().putExtra("ARG_MODULE_ID", module.id)).setup().get();
    }

    private FragmentActivity openSettings(Intent intent) {
        // setClass points the intent at the settings activity and keeps the caller's extras.
        return Robolectric.buildActivity(ForumSettingsActivity.class, intent.setClass(app, ForumSettingsActivity.class)).setup().get();
    }

    private static PreferenceFragment settingsFragment(FragmentActivity settings) {
        // The preference fragment is the activity's only top-level fragment.
        return (PreferenceFragment) settings.getSupportFragmentManager().getFragments().get(0);
    }

    private static EditTextPreference signature(FragmentActivity settings, long moduleId) {
        // The key is FORUM_SETTINGS_SIGNATURE_ plus the id, the same key the test reads back from
        // the default shared preferences.
        return (EditTextPreference) settingsFragment(settings).findPreference("FORUM_SETTINGS_SIGNATURE_" + moduleId);
    }

    /** Opens the module's settings, taps the signature, types it and presses OK. */
    private void typeSignature(long moduleId, String text) {
        FragmentActivity settings = openSettings(new Intent().putExtra("ARG_MODULE_ID", moduleId));
        EditTextPreference preference = signature(settings, moduleId);
        // Clicking list item 0 opens the signature's edit dialog, so the signature must be the
        // first preference.
        shadowOf(settingsFragment(settings).getListView()).performItemClick(0);
        // The text goes into the dialog's EditText and is saved only when OK is pressed.
        preference.getEditText().setText(text);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the caller continues.
        shadowOf(settings.getMainLooper()).idle();
    }
}
