/*
 * Drives MainActivity's account and forum cards against the local forum server that ForumTestCase
 * starts. The tests check which rows appear, which screen each row opens and with which extras,
 * and how sign-in, sign-up and sign-out end. Robolectric only records an activity start, so each
 * form is built by hand from the recorded intent. A form's result is handed back to MainActivity
 * through returnResult. Expected names and ids follow the data that the server loads.
 */
package com.wellaren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.naa.songs.telugu.knr.group.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ForumAccountTest extends ForumTestCase {

    @Test
    public void eachRowOpensItsScreenWithTheModule() throws Exception {
        // Stored credentials make startMain sign in, so the member-only rows exist for the loop to
        // tap.
        storeCredentials("alice@example.com", "alice-pass");
        MainActivity activity = startMain();
        Object[][] rows = {{"Messages", ForumMessageActivity.class}, {"Conversations", ForumConversationActivity.class},
                {"Profile", ForumProfileActivity.class}, {"People", ForumPeopleActivity.class}, {"Statistics", ForumStatisticsActivity.class}};

        for (Object[] row : rows) {
            // People and Statistics sit on the forum card and the rest on the account card; tap
            // throws an AssertionError if the row is missing.
            tap(activity.findViewById(row[0].equals("People") || row[0].equals("Statistics") ? R.id.card_forum : R.id.card_account), (String) row[0]);
            // getNextStartedActivity removes the recorded intent, so each pass of the loop checks
            // only the start that its own tap caused.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            // The default of 0 makes a missing extra fail the check unless the module id is itself
            // 0.
            assertEquals(module.id, intent.getLongExtra("ARG_MODULE_ID", 0));
            if (row[0].equals("Profile")) {
                // Only the profile row carries the member, by name and by id, with the id passed
                // as a string.
                assertEquals("alice", intent.getStringExtra("ARG_USER_NAME"));
                assertEquals("1", intent.getStringExtra("ARG_USER_ID"));
            }
        }
    }

    @Test
    public void signInRefusesAWrongPasswordThenEndsWithTheSignedInCard() throws Exception {
        MainActivity main = startMain();
        // openForm checks that the row starts the form for result with request code 3 before the
        // test builds it.
        Activity form = openForm(main, "Sign in", 3, ForumSignInActivity.class);

        // A null name leaves the user-name field untouched, so the sign-in form needs no such
        // view.
        submit(form, null, "alice@example.com", "wrong");
        // A refusal is visible only as a toast; waitFor keeps idling the looper until the
        // background request has reported it.
        waitFor(() -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast()));
        // The form must stay open after a refusal so the second attempt below uses the same
        // activity.
        assertFalse(form.isFinishing());

        submit(form, null, "alice@example.com", "alice-pass");
        waitFor(form::isFinishing);
        // After a successful sign-in the password is stored for the module, so later starts can
        // sign in without the form.
        assertEquals("alice-pass", app.credentialStore.getPassword(module));
        returnResult(main, form);
        // Once signed in, the member's name replaces the Account title, followed by the member
        // rows in this order.
        assertEquals(asList("alice", "Messages", "Conversations", "Profile", "Sign out"), texts(main.findViewById(R.id.card_account)));
    }

    @Test
    public void signUpRegistersThenEndsWithTheSignedInCard() throws Exception {
        MainActivity main = startMain();
        // Sign-up uses request code 7, separate from sign-in's 3, so MainActivity can tell the two
        // results apart.
        Activity form = openForm(main, "Sign up", 7, ForumSignUpActivity.class);

        // Sign-up also takes a user name, so all three fields are filled.
        submit(form, "ravi", "ravi@example.com", "ravi-pass");
        waitFor(form::isFinishing);
        returnResult(main, form);

        assertEquals("ravi", texts(main.findViewById(R.id.card_account)).get(0));
        // The email entered at sign-up ends up in the credential store.
        assertEquals("ravi@example.com", app.credentialStore.getEmail(module));
    }

    @Test
    public void signOutAsksFirstThenEndsWithTheSignedOutCard() throws Exception {
        storeCredentials("alice@example.com", "alice-pass");
        MainActivity main = startMain();

        tap(main.findViewById(R.id.card_account), "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button cancels, so both the card and the stored password must be unchanged.
        assertEquals("alice", texts(main.findViewById(R.id.card_account)).get(0));
        assertEquals("alice-pass", app.credentialStore.getPassword(module));

        // Confirming sign-out rebuilds the card asynchronously, so the test waits instead of
        // checking at once.
        tap(main.findViewById(R.id.card_account), "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.findViewById(R.id.card_account).getVisibility() == View.VISIBLE
                && texts(main.findViewById(R.id.card_account)).equals(asList("Account", "Sign in", "Sign up")));
        // Both the stored email and the manager's in-memory email must be cleared.
        assertNull(app.credentialStore.getEmail(module));
        assertNull(app.forumManager.email);
    }

    @Test
    public void refreshReloadsAndSearchOpensTheResults() throws Exception {
        MainActivity main = startMain();
        // The menu is built while the user is still a guest and is reused below for the search
        // query.
        Menu menu = menu(main);

        storeCredentials("alice@example.com", "alice-pass");
        // Credentials are stored only after the first load, so the card stays a guest's until
        // Refresh runs the load again with them.
        refresh(main);
        waitFor(() -> texts(main.findViewById(R.id.card_account)).contains("alice"));

        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("melodies", true);
        // Submitting the query (second argument true) must start the search screen with the query
        // and the module id.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("melodies", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(module.id, intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void rowsFollowTheForumsSwitches() throws Exception {
        // An empty Config leaves every switch null, which counts as off, so a guest gets no Sign
        // up, no People and no search item.
        module.config = new ForumModule.Config();
        MainActivity main = startMain();
        assertEquals(asList("Account", "Sign in"), texts(main.findViewById(R.id.card_account)));
        assertEquals(asList("Forum", "Statistics"), texts(main.findViewById(R.id.card_forum)));
        assertFalse(menu(main).findItem(R.id.menu_search).isVisible());

        // Once signed in, Profile, People and search come back even with the guest switches off,
        // while Messages and Conversations stay hidden by their own switches.
        storeCredentials("alice@example.com", "alice-pass");
        main = startMain();
        assertEquals(asList("alice", "Profile", "Sign out"), texts(main.findViewById(R.id.card_account)));
        assertEquals(asList("Forum", "People", "Statistics"), texts(main.findViewById(R.id.card_forum)));
        assertTrue(menu(main).findItem(R.id.menu_search).isVisible());

        // Turning memberListDisabled on hides People from members as well.
        module.config.memberListDisabled = "1";
        main = startMain();
        assertEquals(asList("Forum", "Statistics"), texts(main.findViewById(R.id.card_forum)));
    }

    /**
     * Fills the form's fields by view id and clicks submit; the user-name field is touched only
     * when a name is given.
     */
    private static void submit(Activity form, String userName, String email, String password) {
        if (userName != null) {
            ((EditText) form.findViewById(R.id.user_name)).setText(userName);
        }
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.submit).performClick();
    }

    /** Taps the row, checks that it starts the form for result, and starts the form. */
    private static Activity openForm(MainActivity main, String row, int requestCode, Class<? extends Activity> form) {
        tap(main.findViewById(R.id.card_account), row);
        // This removes the pending start-for-result, so a second call would return the next start.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        assertEquals(form.getName(), request.intent.getComponent().getClassName());
        // The form is built from the recorded intent so that it gets exactly the extras
        // MainActivity sent.
        return Robolectric.buildActivity(form, request.intent).setup().get();
    }

    /** Hands the form's result to MainActivity, as Android does, and waits for the new account card. */
    private static void returnResult(MainActivity main, Activity form) throws Exception {
        // The shadow keeps the code set by setResult; requiring RESULT_OK keeps a cancelled form
        // from being passed on as a success.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // receiveResult finds the request code by matching the form's intent against the one
        // MainActivity started for result, then calls its onActivityResult.
        shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Sign out appears only on a member's card, so seeing it shows the card was rebuilt after
        // the result.
        waitFor(() -> main.findViewById(R.id.card_account).getVisibility() == View.VISIBLE
                && texts(main.findViewById(R.id.card_account)).contains("Sign out"));
    }
}
