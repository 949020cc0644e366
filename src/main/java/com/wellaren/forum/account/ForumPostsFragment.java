/*
 * On creation the fragment reads its module, member and mode from the arguments, hides both the
 * card and the empty message, and starts a PostsLoadTask that calls ForumManager.getPosts. When
 * the task ends it shows the rows in a PostsCard, or the empty message and any forum message, and
 * then fades the progress bar out. The refresh menu item starts a new task only once the previous
 * one has finished. Layouts for the screen and the rows follow the PrimaryBgColor setting.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.context.Constants.ForumDisplayMode;
import com.wellaren.forum.BaseFragment;
import com.wellaren.model.ProfileRow;
import com.wellaren.net.api.ApiResult;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.naa.songs.telugu.knr.group.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one member's topics started (ARG_DISPLAY_MODE StartedBy) or posts replied (RepliedBy), each
 * row with its title and the forum that it stands in. A null name and a null id mean the signed-in
 * user.
 */
public final class ForumPostsFragment extends BaseFragment {
    protected ApplicationContext appContext;
    protected long moduleId;
    private String userName;
    private String userId;
    private ForumDisplayMode displayMode;
    private CardViewNative postsCard;
    private TextView emptyView;
    /**
     * The latest load, kept so a refresh can check whether it has finished.
     */
    private PostsLoadTask loadTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all for this fragment.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // equals is case-sensitive: only exactly "DARK" picks the dark layout.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_posts_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_posts_light, null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must have been set, or getArguments() is null and this line throws.
        moduleId = args.getLong("ARG_MODULE_ID");
        userName = args.getString("ARG_USER_NAME");
        userId = args.getString("ARG_USER_ID");
        // A missing mode stays null; getPosts then throws in the task, which is logged and shows
        // the empty message.
        displayMode = (ForumDisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

        // Both tabs of this fragment stand in one pager, so views are looked up in this fragment's
        // own view.
        postsCard = (CardViewNative) getView().findViewById(R.id.card_posts);
        // Both stay hidden until the first load decides which one to show.
        postsCard.setVisibility(View.GONE);
        emptyView = (TextView) getView().findViewById(R.id.posts_empty);
        emptyView.setVisibility(View.GONE);

        loadTask = new PostsLoadTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_profile_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            // An unreadable ActionBarBgColor makes parseColor throw; it is logged and the item
            // keeps the icon from the menu resource.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // A tap while a load is running starts nothing; the tap is still passed to super.
        if (item.getItemId() == R.id.menu_refresh
                && (loadTask == null || loadTask.status == AsyncLoadTask.TaskStatus.FINISHED)) {
            loadTask = new PostsLoadTask();
            loadTask.execute();
        }
        return super.onOptionsItemSelected(item);
    }

    private final class PostsLoadTask extends AsyncLoadTask {
        @Override
        protected final void onPreExecute() {
            // Shows the progress bar that onPostExecute later fades out.
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected final Object doInBackground() {
            try {
                // Errors become null, which onPostExecute handles like a refused reply.
                return appContext.forumManager.getPosts(moduleId, userName, userId, displayMode);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            @SuppressWarnings("unchecked")
            ApiResult<List<ProfileRow>> apiResult = (ApiResult<List<ProfileRow>>) result;
            // After the fragment is detached, getView() and getActivity() return null, so the view
            // updates are skipped.
            if (!isAdded()) {
                return;
            }
            // A successful but empty list takes the else branch, showing the empty message with no
            // toast unless a message came.
            if (apiResult != null && apiResult.success && apiResult.data != null && apiResult.data.size() > 0) {
                PostsCard card = new PostsCard(appContext);
                card.posts = apiResult.data;
                card.init();
                // The first load sets the card; a refresh replaces the one already shown.
                if (postsCard.getCard() == null) {
                    postsCard.setCard(card);
                } else {
                    postsCard.replaceCard(card);
                }
                postsCard.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                postsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // Only a non-empty forum message is toasted; a null result shows the empty message
                // alone.
                if (apiResult != null && apiResult.message != null && apiResult.message.length() > 0) {
                    Toast.makeText(getActivity(), apiResult.message, Toast.LENGTH_LONG).show();
                }
            }

            // final because the listener below reads it.
            final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding at the end lets the bar stay visible while it fades.
                    progressBar.setVisibility(View.GONE);
                }
            });
            progressBar.startAnimation(fadeOut);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Card without a header (the tab names the list) that shows a row per topic or post.
     */
    public final class PostsCard extends CardWithList {
        /**
         * Must be set before init(), since initChildren iterates it; each row's label is the title
         * and its value the forum.
         */
        List<ProfileRow> posts;

        public PostsCard(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            return null;
        }

        @Override
        protected void initCard() {
            setShadow(false);
        }

        @Override
        protected List<ListObject> initChildren() {
            // One PostRow per ProfileRow, in the order the forum returned them.
            List<ListObject> rows = new ArrayList<ListObject>();
            for (ProfileRow post : posts) {
                PostRow row = new PostRow(this);
                row.title = post.label;
                row.forum = post.value;
                rows.add(row);
            }
            return rows;
        }

        @Override
        public View setupChildView(ListObject listObject, View convertView) {
            // convertView comes from the layout getChildLayoutId names, so the ids looked up here
            // must exist in both row layouts.
            PostRow row = (PostRow) listObject;
            ((TextView) convertView.findViewById(R.id.row_label)).setText(row.title);
            ((TextView) convertView.findViewById(R.id.row_value)).setText(row.forum);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            iconView.setImageResource(R.drawable.ic_message_grey600_18dp);
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            // Same DARK test as onCreateView, so rows match the screen's layout.
            return appContext.configManager.config.PrimaryBgColor.equals("DARK") ? R.layout.forum_posts_cardwithlist_item_dark : R.layout.forum_posts_cardwithlist_item_light;
        }

        /**
         * Holds the two strings that setupChildView writes into each row.
         */
        public final class PostRow extends DefaultListObject {
            public String title;
            public String forum;

            public PostRow(Card parent) {
                super(parent);
            }
        }
    }
}
