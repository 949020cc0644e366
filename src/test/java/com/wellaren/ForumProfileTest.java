/*
 * Checks the member profile screen: its three tabs, the profile card's rows built from the forum's
 * data, the started-topics and replies lists, refresh, and the empty state for an unknown member.
 * Each page is a child fragment of the activity's first fragment and is found by the ViewPager tag
 * for its position. waitForCard waits until a card becomes visible, which happens once its data
 * has loaded. The expected date text is rebuilt in the test's own locale and time zone.
 */
package com.wellaren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.naa.songs.telugu.knr.group.R;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.forum.ForumManager;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.util.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumProfileTest extends ForumTestCase {

    @Test
    public void theProfileRowOpensTheMembersProfileStartedTopicsAndReplies() throws Exception {
        storeCredentials("alice@example.com", "alice-pass");
        // The Profile row's intent carries the module id and the member, and the screen is built
        // from it unchanged.
        tap(startMain().findViewById(R.id.card_account), "Profile");
        FragmentActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(asList("Profile", "Started by", "Replies"), texts(profile.findViewById(R.id.tabs)));

        List<String> rows = waitForCard(page(profile, 0), R.id.card_profile_stats);
        // Indices 3 and 4 are not checked; only the name, the online state and everything from
        // Registered on are compared.
        assertEquals(asList("alice", "Online", "Yes"), rows.subList(0, 3));
        assertEquals(asList("Registered on", date("2024-03-01T09:00:00Z"), "Posts", "3", "Following", "1", "Followers", "1", "Location", "Hyderabad"),
                rows.subList(5, rows.size()));
        // Each topic in the list shows two texts.
        assertEquals(asList("Welcome to the forum", "Announcements", "Lyrics request: old melodies", "Music"), waitForCard(page(profile, 1), R.id.card_posts));

        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(2);
        // Switching to the third tab makes the pager create that page; idling runs the pending
        // work so page(…, 2) can find it.
        shadowOf(profile.getMainLooper()).idle();
        assertEquals(asList("Favourite film songs of the 90s", "Music"), waitForCard(page(profile, 2), R.id.card_posts));
    }

    @Test
    public void rowsLeaveOutMissingAndEmptyFieldsAndATapShowsTheWholeValue() throws Exception {
        FragmentActivity profile = open("bob");

        // Fields that are missing or empty produce no row, so this list is exact; the long custom
        // value is cut to 19 characters plus three dots.
        assertEquals(asList("bob", "Online", "No", "Registered on", date("2025-01-15T12:00:00Z"), "Posts", "3", "Following", "2",
                "Followers", "1", "Favourite singer", "S. P. Balasubrahman..."), waitForCard(page(profile, 0), R.id.card_profile_stats));
        // Tapping a shortened row shows its whole value as a toast.
        tap(profile.findViewById(R.id.card_profile_stats), "Favourite singer");
        assertEquals("S. P. Balasubrahmanyam, the voice of a generation", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheProfile() throws Exception {
        FragmentActivity profile = open("bob");
        assertEquals("No", waitForCard(page(profile, 0), R.id.card_profile_stats).get(2));

        // A separate manager, with its own module under id 2, signs the same member in on the
        // server, which changes their online state without touching the app's module.
        ForumManager otherApp = new ForumManager(new ForumModule(2, "Forum", forum.url()));
        otherApp.setCredentials("bob@example.com", "bob-pass");
        otherApp.signIn(2);
        refresh(profile);
        // Index 2 is the Online value; it turns to Yes only after the reload fetches the profile
        // again.
        waitFor(() -> texts(profile.findViewById(R.id.card_profile_stats)).get(2).equals("Yes"));
    }

    @Test
    public void anUnknownMemberShowsTheEmptyViewsAndTheForumsMessage() throws Exception {
        // For an unknown name both the profile page and the posts page must switch to their empty
        // views and hide their cards.
        FragmentActivity profile = open("nobody");

        waitFor(() -> page(profile, 0).findViewById(R.id.empty).getVisibility() == View.VISIBLE
                && page(profile, 1).findViewById(R.id.posts_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page(profile, 0).findViewById(R.id.card_profile_stats).getVisibility());
        assertEquals(View.GONE, page(profile, 1).findViewById(R.id.card_posts).getVisibility());
        // The toast shows the message text the forum sent.
        assertEquals("No such member.", ShadowToast.getTextOfLatestToast());
    }

    private FragmentActivity open(String userName) {
        // Opens the profile with the module id and a user name only, with no user id extra.
        Intent intent = new Intent(app, ForumProfileActivity.class).putExtra("ARG_MODULE_ID", module.id).putExtra("ARG_USER_NAME", userName);
        return Robolectric.buildActivity(ForumProfileActivity.class, intent).setup().get();
    }

    /**
     * The activity's first fragment holds the pager, and the pager tags each page
     * "android:switcher:<pager id>:<position>"; a page not yet created gives null here.
     */
    private static View page(FragmentActivity activity, int position) {
        return activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /**
     * Returns the card's texts only once the card is visible.
     */
    private static List<String> waitForCard(View page, int cardId) throws Exception {
        waitFor(() -> page.findViewById(cardId).getVisibility() == View.VISIBLE);
        return texts(page.findViewById(cardId));
    }

    /** A date as the profile shows it: in the device's time zone, cut to 19 characters and "..." when longer than 20. */
    private String date(String instant) {
        // The app context and the JVM's default zone give the same format the screen uses on this
        // run, whatever the locale.
        String date = DateUtils.formatDate(app, new Date(Instant.parse(instant).toEpochMilli()), TimeZone.getDefault());
        // A date of exactly 20 characters stays whole; one of 21 or more becomes its first 19 plus
        // "...", 22 characters in all.
        return date.length() > 20 ? date.substring(0, 19) + "..." : date;
    }
}
