package com.wellaren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.naa.songs.telugu.knr.group.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ForumTestCase {

    @Test
    public void startShowsTheGuestsAccountCardAndTheForumCard() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);

        assertEquals(asList("Account", "Sign in", "Sign up"), texts(activity.findViewById(R.id.card_account)));
        assertEquals(asList("Forum", "People", "Statistics"), texts(activity.findViewById(R.id.card_forum)));
    }
}
