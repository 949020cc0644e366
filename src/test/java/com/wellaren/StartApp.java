/*
 * Runs as a single JUnit test so that Robolectric supplies the Android environment, then prints
 * the window title and each card's texts.
 */
package com.wellaren;

import com.naa.songs.telugu.knr.group.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;

/**
 * The start, with Robolectric as the host (not part of the test run): the forum stand-in runs on a
 * free loopback port and the forum module's URL setting points at it; MainActivity is launched and
 * what it shows is printed once the account has loaded. -Demail=... -Dpassword=... store a
 * member's credentials first, as a past sign-in would have.
 */
public class StartApp extends ForumTestCase {

    @Test
    public void start() throws Exception {
        // Without -Demail the app starts as a guest; -Dpassword is read only when an email is
        // given, and may then be null.
        if (System.getProperty("email") != null) {
            storeCredentials(System.getProperty("email"), System.getProperty("password"));
        }
        MainActivity activity = startMain();
        System.out.println("== " + activity.getTitle() + " ==");
        for (int card : new int[] {R.id.card_account, R.id.card_forum}) {
            // Joining with a newline and four spaces puts the card's title first and indents each
            // of its rows beneath it.
            System.out.println(String.join("\n    ", texts(activity.findViewById(card))));
        }
    }
}
