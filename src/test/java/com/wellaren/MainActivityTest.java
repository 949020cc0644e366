/*
 * Checks what MainActivity's two cards show at start for a guest, for a member with stored
 * credentials, for a stored password the forum refuses, and with the forum stopped.
 */
package com.wellaren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.naa.songs.telugu.knr.group.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;

public class MainActivityTest extends ForumTestCase {

    @Test
    public void startShowsTheGuestsAccountCardAndTheForumCard() throws Exception {
        MainActivity activity = startMain();

        assertEquals(asList("Account", "Sign in", "Sign up"), texts(activity.findViewById(R.id.card_account)));
        assertEquals(asList("Forum", "People", "Statistics"), texts(activity.findViewById(R.id.card_forum)));
    }

    @Test
    public void storedCredentialsSignInAndShowTheMembersRows() throws Exception {
        storeCredentials("alice@example.com", "alice-pass");

        MainActivity activity = startMain();

        assertEquals(asList("alice", "Messages", "Conversations", "Profile", "Sign out"), texts(activity.findViewById(R.id.card_account)));
    }

    @Test
    public void aRefusedSignInLeavesAGuest() throws Exception {
        storeCredentials("alice@example.com", "wrong");

        MainActivity activity = startMain();

        assertEquals(asList("Account", "Sign in", "Sign up"), texts(activity.findViewById(R.id.card_account)));
        // A refused sign-in must leave no user on the app's module.
        assertEquals(null, module.user);
    }

    @Test
    public void withTheForumDownTheGuestSeesSignInAndStatistics() throws Exception {
        storeCredentials("alice@example.com", "alice-pass");
        // With the server stopped before launch, the stored credentials cannot sign in, and Sign
        // up and People disappear as they do with every switch off.
        forum.stop();

        MainActivity activity = startMain();

        assertEquals(asList("Account", "Sign in"), texts(activity.findViewById(R.id.card_account)));
        assertEquals(asList("Forum", "Statistics"), texts(activity.findViewById(R.id.card_forum)));
    }
}
