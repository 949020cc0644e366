/*
 * Shows a forum member's profile as one card of labelled values, or an empty message when nothing
 * can be shown. Arguments pick the module and, optionally, a user name or id; with neither, the
 * signed-in user's own profile is loaded, after signing in with stored credentials if needed. A
 * ProfileLoadTask fetches in the background. On the main thread it then builds ProfileRow entries,
 * wraps them in a ProfileCardAdapter for the stats card and fades out the progress bar. Loads run
 * on creation, on the refresh menu item and on one activity result, and a search submission opens
 * the search activity for the same module.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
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

import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.BaseFragment;
import com.wellaren.net.api.ApiResult;
import com.wellaren.model.ProfileRow;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumProfile;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.DateUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.naa.songs.telugu.knr.group.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public final class ForumProfileFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Taken in onCreate; every later step reaches the forum manager, config and credential store
     * through it, so it must be set before the view or the load task runs.
     */
    protected ApplicationContext appContext;
    /**
     * Read from ARG_MODULE_ID; getLong yields 0 when the argument is absent.
     */
    protected long moduleId;
    private ForumModule moduleInfo;
    /**
     * userName and userId stay null unless their arguments are supplied, and fetchProfile loads
     * the signed-in user's own profile only when both are null.
     */
    private String userId;
    private String userName;
    /**
     * Holds the profile rows; kept hidden until a load succeeds with at least one row.
     */
    private CardViewNative statsCard;
    /**
     * The refresh item checks this task's status so it does not start a second load while one is
     * running.
     */
    private ProfileLoadTask loadTask;
    /**
     * Set in onPostExecute before the adapter is built, because initCardHeader reads its display
     * name and avatar from here.
     */
    private ForumProfile profile;
    /**
     * Shown instead of the card when a load fails or yields no rows.
     */
    private TextView emptyView;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any PrimaryBgColor other than "DARK" gets the light layout.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_profile_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_profile_light, null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Get arguments
        Bundle args = getArguments();
        moduleId = args.getLong("ARG_MODULE_ID");
        // Name and id are copied only when present, so either may stay null; fetchProfile uses
        // that to choose whose profile to load.
        if (args.containsKey("ARG_USER_NAME")) {
            userName = args.getString("ARG_USER_NAME");
        }
        if (args.containsKey("ARG_USER_ID")) {
            userId = args.getString("ARG_USER_ID");
        }

        // Supplies the session and signed-in user that fetchProfile checks before fetching.
        moduleInfo = appContext.forumManager.getModule(moduleId);

        //Card
        statsCard = (CardViewNative) this.getActivity().findViewById(R.id.card_profile_stats);
        // The card and the empty view both start hidden, so neither shows before the first load
        // decides which one applies.
        statsCard.setVisibility(View.GONE);

        //Empty
        emptyView =  (TextView) this.getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        //Task
        loadTask = new ProfileLoadTask();
        // The first load starts only after the arguments, module record and views it uses are in
        // place.
        loadTask.execute();
    }


    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_profile_option_menu, menu);

        // A malformed ActionBarBgColor makes parsing throw; the exception is logged and the icon
        // from the menu resource is kept.
        try {
            MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
            // A white contrast colour means the bar is dark, so the white refresh icon is used;
            // otherwise the black one.
            if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                itemRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                itemRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when there is no task yet or the last one has FINISHED,
                // so taps during a running load are ignored.
                if (loadTask == null || loadTask.status == AsyncLoadTask.TaskStatus.FINISHED) {
                    loadTask = new ProfileLoadTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 111 reloads the profile, whatever its result code, and
        // without the status check that refresh makes.
        if (requestCode == 111) {
            loadTask = new ProfileLoadTask();
            loadTask.execute();
        }
    }

    //Progress
    final class HideProgressListener implements Animation.AnimationListener {

        /**
         * The bar to hide once the fade-out ends.
         */
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Setting GONE after the fade keeps the bar hidden; the animation alone only changes
            // how the bar is drawn while it runs.
            progressBar.setVisibility(View.GONE);
        }
    }

    /****************** Start: Task Load ****************/
    private final class ProfileLoadTask extends AsyncLoadTask {

        @Override
        protected final void onPostExecute(Object result) {
            @SuppressWarnings("unchecked")
            ApiResult<ForumProfile> apiResult = (ApiResult<ForumProfile>) result;
            // Once the fragment is detached, getString and the views below can no longer be used,
            // so a late result is dropped.
            if (!isAdded()) {
                return;
            }

            // A result is usable only when it is non-null, flagged as success and carries data;
            // anything else shows the empty view.
            if (apiResult != null && apiResult.success == true && apiResult.data != null) {
                profile = apiResult.data;

                // Rows go in a fixed order: online status, last activity, registration date, post
                // count, following count and follower count, each only when its field is non-null,
                // then the custom fields.
                List<ProfileRow> cards = new ArrayList<ProfileRow>();

                if (profile.online != null) {
                    ProfileRow card = new ProfileRow();
                    card.label = getString(R.string.online);
                    // For example, online == true gives the "yes" string and false gives "no".
                    card.value = profile.online ? getString(R.string.yes) : getString(R.string.no);
                    cards.add(card);
                }
                if (profile.lastActivity != null) {
                    ProfileRow card = new ProfileRow();
                    card.label = getString(R.string.last_activity);
                    // Dates are formatted in the device's default time zone.
                    card.value = DateUtils.formatDate(appContext, profile.lastActivity, TimeZone.getDefault());
                    cards.add(card);
                }
                if (profile.registerDate != null) {
                    ProfileRow card = new ProfileRow();
                    card.label = getString(R.string.register_on);
                    card.value = DateUtils.formatDate(appContext, profile.registerDate, TimeZone.getDefault());
                    cards.add(card);
                }
                if (profile.postCount != null) {
                    ProfileRow card = new ProfileRow();
                    card.label = getString(R.string.post_count);
                    card.value = profile.postCount.toString();
                    cards.add(card);
                }
                if (profile.followingCount != null) {
                    ProfileRow card = new ProfileRow();
                    card.label = getString(R.string.following_count);
                    card.value = profile.followingCount.toString();
                    cards.add(card);
                }
                if (profile.followerCount != null) {
                    ProfileRow card = new ProfileRow();
                    card.label = getString(R.string.follower_count);
                    card.value = profile.followerCount.toString();
                    cards.add(card);
                }

                if (profile.customFields != null) {
                    for (ProfileRow row : profile.customFields) {
                        // Custom fields lacking a label or a value are skipped, so a profile with
                        // only blank custom fields and no built-in values ends in the empty view.
                        if (!TextUtils.isEmpty(row.label) && !TextUtils.isEmpty(row.value)) {
                            ProfileRow card = new ProfileRow();
                            card.label = row.label;
                            card.value = row.value;
                            cards.add(card);
                        }
                    }
                }

                if (cards.size() > 0) {
                    ProfileCardAdapter profileAdapter = new ProfileCardAdapter(appContext);
                    profileAdapter.profileRows = cards;
                    profileAdapter.init();
                    // On the first load the card view holds no card, so setCard attaches one; on
                    // later loads replaceCard swaps in the new adapter.
                    if (statsCard.getCard() == null) {
                        statsCard.setCard(profileAdapter);
                    } else {
                        statsCard.replaceCard(profileAdapter);
                    }
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // A non-empty server message is shown as a long toast; a failure without one only
                // shows the empty view.
                if (apiResult != null && apiResult.message != null && apiResult.message.length() > 0) {
                    Toast.makeText(getActivity(), apiResult.message, Toast.LENGTH_LONG).show();
                }
            }

            //Progess
            try {
                // When the fragment's view is gone there is no bar to fade, so this step is
                // skipped.
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                    progressBar.startAnimation(fadeOut);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected final Object doInBackground() {
            // Runs off the main thread; the ApiResult, or null, is passed on to onPostExecute.
            return fetchProfile();
        }

        @Override
        protected final void onPreExecute() {
            //Show loading
            try {
                // getView can be null here; the resulting exception is logged and the load goes
                // ahead without the indicator.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns null when any step throws, or when no user is signed in after the sign-in
         * attempt; onPostExecute treats null as a failure.
         */
        private ApiResult<ForumProfile> fetchProfile() {
            ApiResult<ForumProfile> result = null;
            try {
                //If module session is null, initialise it
                if (moduleInfo.session == null) {
                    // A session is created on first use so the sign-in and profile calls below
                    // have one.
                    appContext.forumManager.initSession(moduleId);
                }

                // Either an explicit name or an explicit id is enough to fetch that user; only
                // when both are null is the current user's profile fetched.
                if (userName != null || userId != null) {
                    result = appContext.forumManager.getUserProfile(moduleId, userName, userId);
                } else {
                    //Process login
                    if (moduleInfo.user == null) {
                        // Stored credentials for this module are handed to the forum manager only
                        // when it holds none, so credentials it already has take precedence.
                        if (!appContext.forumManager.hasCredentials()) {
                            //Not logged in, so log in with the stored credentials.
                            String username = appContext.credentialStore.getEmail(moduleInfo);
                            String password = appContext.credentialStore.getPassword(moduleInfo);
                            appContext.forumManager.setCredentials(username, password);
                        }
                        appContext.forumManager.signIn(moduleId);
                    }

                    //Get profile for current user
                    if (moduleInfo.isSignedIn()) { // user is still login
                        // isSignedIn is checked again after signIn; if it is still false, result
                        // stays null.
                        result = appContext.forumManager.getUserProfile(moduleId, moduleInfo.user.userName, moduleInfo.user.userId);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return result;
        }
    }
    /****************** End: Task Load ****************/


    //Card Adapters
    public final class ProfileCardAdapter extends CardWithList {

        /**
         * Must be set before the card builds its list. initChildren() iterates it, and a null
         * list would throw.
         */
        List<ProfileRow> profileRows;
        /**
         * The list objects built by initChildren, one per profile row.
         */
        private List<ListObject> cards;

        public ProfileCardAdapter(Context context) {
            super(context);
        }

        /**
         * The title falls back to the info string when there is no display name, and avatarUrl is
         * set to null when empty so the header loads the theme's default avatar.
         */
        @Override
        protected final CardHeader initCardHeader() {
            //Init a card with title
            final ProfileHeaderCard card = new ProfileHeaderCard(mContext);
            if (profile != null && !TextUtils.isEmpty(profile.displayName)) {
                card.mTitle = profile.displayName;
            } else {
                card.mTitle = getString(R.string.info);
            }

            if (profile != null && !TextUtils.isEmpty(profile.avatarUrl)) {
                card.avatarUrl = profile.avatarUrl;
            } else {
                card.avatarUrl = null;
            }
            return card;
        }

        @Override
        protected final void initCard() {
            setShadow(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            cards = new ArrayList<ListObject>();

            for (ProfileRow row : profileRows) {
                ProfileRowCard card = new ProfileRowCard(this);
                card.label = row.label;
                card.value = row.value;
                card.iconRes = R.drawable.ic_view_list_grey600_18dp;
                cards.add(card);
            }
            return cards;
        }


        public final class ProfileHeaderCard extends CardHeader {

            /**
             * The remote avatar address, or null to load the default drawable for the theme.
             */
            public String avatarUrl;

            public ProfileHeaderCard(Context context) {
                super(context, R.layout.forum_profile_cardwithlist_header_info);
            }


            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    //Avatar
                    SimpleDraweeView cardImage = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (cardImage != null) {
                        try {
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                                    ImageRequest request = ImageRequestBuilder
                                            .newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                            .build();
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setOldController(cardImage.getController())
                                            .setAutoPlayAnimations(false)
                                            .setImageRequest(request)
                                            .build();
                                    cardImage.setController(controller);
                                } else {
                                    ImageRequest request = ImageRequestBuilder
                                            .newBuilderWithResourceId(R.drawable.default_avatar_light)
                                            .build();
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setOldController(cardImage.getController())
                                            .setAutoPlayAnimations(false)
                                            .setImageRequest(request)
                                            .build();
                                    cardImage.setController(controller);
                                }
                            } else {
                                Uri uri = Uri.parse(avatarUrl);
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setOldController(cardImage.getController())
                                        .setAutoPlayAnimations(false)
                                        .setUri(uri)
                                        .build();
                                cardImage.setController(controller);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }


                    //Title
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        // The title colour follows the same DARK or light choice as the layouts.
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public final class ProfileRowCard extends DefaultListObject {

            public String label;
            public String value;
            public int iconRes;

            public ProfileRowCard(Card parent) {
                super(parent);
                // A click shows the row's full value in a long toast, which matters because
                // setupChildView shortens long values.
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject cards) {
                        ProfileRowCard card = (ProfileRowCard) cards;
                        Toast.makeText(appContext, card.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public final View setupChildView(ListObject card, View convertView) {
            TextView row_label = (TextView) convertView.findViewById(R.id.row_label);
            TextView row_value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView iconImage = (ImageView) convertView.findViewById(R.id.icon);


            ProfileRowCard profileCard = (ProfileRowCard) card;
            row_label.setText(profileCard.label);
            if (profileCard.value.length() > 20) {
                row_value.setText(profileCard.value.substring(0, 19) + "...");
            } else {
                row_value.setText(profileCard.value);
            }
            iconImage.setImageResource(profileCard.iconRes);
            iconImage.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }


        @Override
        public final int getChildLayoutId() {
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_profile_cardwithlist_item_dark;
            } else {
                return R.layout.forum_profile_cardwithlist_item_light;
            }
        }
    }


    //Search
    @Override
    public final boolean onClose() {
        // Returning false lets the SearchView carry out its default close behaviour.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // The query goes to the search activity along with this module's id; returning true tells
        // the SearchView the submission was handled.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the default handling, so nothing is searched
        // while typing.
        return false;
    }
}
