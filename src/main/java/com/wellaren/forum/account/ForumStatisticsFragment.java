/*
 * Loads the statistics for one forum module and shows them as rows in a themed card, or shows an
 * empty view when there is nothing to show. onActivityCreated reads the module id from the
 * arguments, hides both the card and the empty view, and starts a StatisticsLoadTask. The task
 * fetches the statistics off the main thread and turns each present count into a ProfileRow.
 * StatisticsCard then builds its list rows from those entries. The refresh menu item and an
 * activity result with request code 111 start a new load, and a PrimaryBgColor of "DARK" selects
 * the dark layouts throughout.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.ProfileRow;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.net.api.ApiResult;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.naa.songs.telugu.knr.group.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The card and empty view are found through the activity, so they must already be attached when
 * onActivityCreated runs; the progress bar is found through getView().
 */
public final class ForumStatisticsFragment extends Fragment {
    // ----------------------------------------------------------------------------
    // Variables
    // ----------------------------------------------------------------------------
    private ForumModule module;
    /**
     * Read from the "ARG_MODULE_ID" argument; Bundle.getLong yields 0 when that key is absent, and
     * the background fetch passes this id to the forum manager.
     */
    protected long moduleId;
    /**
     * Holds the most recent load; the refresh handler checks its status to decide whether a new
     * load may start.
     */
    private StatisticsLoadTask loadTask;
    private TextView emptyView;
    private CardViewNative statisticsCard;
    /**
     * Set in onCreate, before onCreateView and the inner card classes read the theme settings from
     * it.
     */
    protected ApplicationContext appContext;

    // ----------------------------------------------------------------------------
    // Overridden Methods
    // ----------------------------------------------------------------------------

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment does not receive onCreateOptionsMenu, and the refresh
        // item never appears.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Only the exact string "DARK" selects the dark layout; any other value falls back to the
        // light one.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            v = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            v = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // moduleId
        Bundle args = getArguments();
        // getArguments() must be non-null here, or this line throws before any loading starts.
        moduleId = args.getLong("ARG_MODULE_ID");
        // module
        module = appContext.forumManager.getModule(moduleId);
        // card
        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // Both views start hidden, so neither shows until onPostExecute decides between the card
        // and the empty view.
        statisticsCard.setVisibility(View.GONE);
        // empty
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        // load
        loadTask = new StatisticsLoadTask();
        loadTask.execute();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            // A white contrast colour means the action bar is dark, so the white icon is used. A
            // colour string that Color.parseColor cannot read throws, is logged, and leaves the
            // icon from the menu resource in place.
            if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE)
                refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
            else
                refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when no task exists or the last one has finished, so
                // repeated taps during a load do not stack up requests.
                if (loadTask == null || loadTask.status == AsyncLoadTask.TaskStatus.FINISHED) {
                    loadTask = new StatisticsLoadTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 111 reloads whatever the result code is, and unlike the menu refresh it
        // does not check whether a load is still running.
        if (requestCode == 111) {
            // Refresh
            loadTask = new StatisticsLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Hides the progress bar once its fade-out ends; without this the bar would be drawn fully
     * opaque again after the animation stops.
     */
    final class ProgressFadeListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // ----------------------------------------------------------------------------
    // StatisticsLoadTask
    // ----------------------------------------------------------------------------
    private final class StatisticsLoadTask extends AsyncLoadTask {
        @Override
        protected void onPreExecute() {
            try {
                // getView() can be null if the view has not been created; the resulting exception
                // is only logged and the load goes on.
                getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected Object doInBackground() {
            // Runs on the background thread; the result is null when fetching throws.
            return fetchStatistics();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast accepts null, which is handled below as a failed load.
            ApiResult<ForumStatistics> apiResult = (ApiResult<ForumStatistics>) result;
            // The fragment may have been detached while the load ran; getString and the view calls
            // below need it to still be added, so a late result is dropped.
            if (isAdded()) {
                if (apiResult != null && apiResult.success && apiResult.data != null) {
                    // The default pattern groups thousands by locale; in an English locale, for
                    // example, 12345 becomes "12,345".
                    DecimalFormat formatter = new DecimalFormat();
                    List<ProfileRow> rows = new ArrayList<ProfileRow>();
                    // Total Threads
                    if (apiResult.data.totalThreads != null) {
                        ProfileRow row = new ProfileRow();
                        row.label = getString(R.string.total_threads);
                        row.value = formatter.format(apiResult.data.totalThreads);
                        rows.add(row);
                    }
                    if (apiResult.data.totalPosts != null) {
                        ProfileRow row = new ProfileRow();
                        row.label = getString(R.string.total_posts);
                        row.value = formatter.format(apiResult.data.totalPosts);
                        rows.add(row);
                    }
                    if (apiResult.data.totalMembers != null) {
                        ProfileRow row = new ProfileRow();
                        row.label = getString(R.string.total_members);
                        row.value = formatter.format(apiResult.data.totalMembers);
                        rows.add(row);
                    }
                    if (apiResult.data.activeMembers != null) {
                        ProfileRow row = new ProfileRow();
                        row.label = getString(R.string.active_members);
                        row.value = formatter.format(apiResult.data.activeMembers);
                        rows.add(row);
                    }
                    if (apiResult.data.totalOnline != null) {
                        ProfileRow row = new ProfileRow();
                        row.label = getString(R.string.total_online);
                        row.value = formatter.format(apiResult.data.totalOnline);
                        rows.add(row);
                    }
                    if (apiResult.data.guestOnline != null) {
                        ProfileRow row = new ProfileRow();
                        row.label = getString(R.string.guest_online);
                        row.value = formatter.format(apiResult.data.guestOnline);
                        rows.add(row);
                    }

                    // A successful response in which every count is null produces no rows and is
                    // shown the same as a failure.
                    if (rows.size() > 0) {
                        // A new card is built on every load; entries must be assigned before
                        // init() so that initChildren has rows to read.
                        StatisticsCard statisticsCardStats = new StatisticsCard(appContext);
                        statisticsCardStats.entries = rows;
                        statisticsCardStats.init();

                        // The first load attaches the card. Later loads (refresh) pass the new
                        // card to the existing view through replaceCard(...) instead of calling
                        // setCard again.
                        if (statisticsCard.getCard() == null) {
                            statisticsCard.setCard(statisticsCardStats);
                        } else {
                            statisticsCard.replaceCard(statisticsCardStats);
                        }
                        statisticsCard.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    else {
                        statisticsCard.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    // A toast appears only when the failed result carries a non-empty message; a
                    // null result just shows the empty view.
                    if (apiResult != null && apiResult.message != null && apiResult.message.length() > 0) {
                        Toast.makeText(getActivity(), apiResult.message, Toast.LENGTH_LONG).show();
                    }
                }

                try {
                    // The fade runs on both success and failure, and ProgressFadeListener sets the
                    // bar to GONE when the fade finishes.
                    if (getView() != null) {
                        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                        Animation fadeOut_Fast = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        fadeOut_Fast.setAnimationListener(new ProgressFadeListener(progressBar));
                        progressBar.startAnimation(fadeOut_Fast);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Loads the module's config first when it is missing, then requests the statistics. Any
         * exception is logged and null is returned, and onPostExecute treats null as a failure.
         */
        private ApiResult<ForumStatistics> fetchStatistics() {
            ApiResult<ForumStatistics> apiResult = null;
            try {
                if (module.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                apiResult = appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return apiResult;
        }
    }

    // =========================================================================================================================================================================
    // StatisticsCard
    // =========================================================================================================================================================================
    /**
     * Card that lists {@link ProfileRow} entries
     */
    public final class StatisticsCard extends CardWithList {
        /**
         * {@link ProfileRow}
         */
        List<ProfileRow> entries;
        /**
         * Rebuilt from entries on each initChildren call and returned as the card's list children.
         */
        private List<ListObject> rows;

        /**
         * Constructor
         *
         * @param context The {@link Context}
         */
        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            StatisticsCard.HeaderInfoCard hInfo = new StatisticsCard.HeaderInfoCard(mContext);
            // The title set here is what HeaderInfoCard writes into its title view.
            hInfo.mTitle = getString(R.string.statistics);
            return hInfo;
        }

        @Override
        protected void initCard() {
            // Drawn without a shadow.
            setShadow(false);
        }

        @Override
        protected List<ListObject> initChildren() {
            // The row list is rebuilt from entries on each call, with no null check. entries must
            // be set before the card builds its rows, as onPostExecute does before calling init().
            rows = new ArrayList<ListObject>();

            //Create list items
            for (ProfileRow profileRow : entries) {
                // Every row gets the same list icon; only its label and value come from the
                // matching ProfileRow.
                StatisticsRow row = new StatisticsRow(this);
                row.label = profileRow.label;
                row.value = profileRow.value;
                row.iconResId = R.drawable.ic_view_list_grey600_18dp;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(ListObject cardRow, View convertView) {
            TextView rowLabelView = (TextView) convertView.findViewById(R.id.row_label);
            TextView rowValueView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

            // Every child this card creates is a StatisticsRow, which makes this cast hold.
            StatisticsRow row = (StatisticsRow) cardRow;
            rowLabelView.setText(row.label);
            // Values longer than 20 characters are cut to their first 19 plus "...". A
            // 25-character value shows as 22 characters, while one of exactly 20 is shown whole.
            if (row.value.length() > 20) {
                rowValueView.setText(row.value.substring(0, 19) + "...");
            } else {
                rowValueView.setText(row.value);
            }

            iconView.setImageResource(row.iconResId);
            // The tint keeps an alpha of 200 out of 255, so the icon is drawn partly transparent.
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the same "DARK" theme check that onCreateView uses.
            return appContext.configManager.config.PrimaryBgColor.equals("DARK") ? R.layout.forum_statistics_cardwithlist_item_dark : R.layout.forum_statistics_cardwithlist_item_light;
        }

		/* SUB CLASSES */

        /**
         * Header with an optional icon and the card title
         */
        public final class HeaderInfoCard extends CardHeader {
            /**
             * URL of the header icon
             */
            public String iconUrl = null;

            public HeaderInfoCard(Context context) {
                // The header inflates its own layout, which holds the optional icon and the title.
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView simpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (simpleDraweeView != null) {
                        // A null or empty iconUrl hides the icon view instead of leaving a blank
                        // image in the header.
                        if (TextUtils.isEmpty(iconUrl)) {
                            simpleDraweeView.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it when the header
                                // is bound again, and a URL that cannot be loaded is only logged.
                                simpleDraweeView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(simpleDraweeView.getController())
                                        .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the title assigned in the card's initCardHeader() method.
                        title.setText(mTitle);
                        // The title colour follows the theme check so that it contrasts with the
                        // dark or light header background.
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK"))
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        // *******************************************************************************************************************************
        // StatisticsRow
        // *******************************************************************************************************************************
        public final class StatisticsRow extends DefaultListObject {
            /**
             * Label
             */
            public String label;

            /**
             * Value
             */
            public String value;

            /**
             * Icon resource id
             */
            public int iconResId;

            /**
             * Constructor with the parent card
             *
             * @param parent Parent card
             */
            public StatisticsRow(Card parent) {
                super(parent);
                // Tapping a row shows its full value in a toast, which reveals values that
                // setupChildView shortened with "...".
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(ListObject listObject) {
                        StatisticsRow row = (StatisticsRow) listObject;
                        // The toast uses the application context held by the fragment, not the
                        // card's own context.
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
