/*
 * Hosts a profile screen of three swipeable tabs for one forum member: the profile itself, the
 * topics they started and the posts they replied to. The arguments name the module and the user.
 * The pager adapter copies them into each page's fragment and adds a display mode for the two post
 * lists. The tab strip takes the configured action bar colour and contrasting text, with a fixed
 * indicator colour and no underline or dividers.
 */
package com.wellaren.forum.account;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellaren.context.ApplicationContext;
import com.wellaren.context.Constants.ForumDisplayMode;
import com.wellaren.forum.BaseFragment;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.astuetz.PagerSlidingTabStrip;
import com.naa.songs.telugu.knr.group.R;

public final class ProfileTabsFragment extends BaseFragment {
    protected ApplicationContext appContext;
    private ProfilePagerAdapter pagerAdapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;
    private long moduleId;
    private String userName;
    /**
     * moduleId, userName and userId are passed unchanged to every page; null user name and id make
     * the profile page show the signed-in user.
     */
    private String userId;
    private ForumModule moduleInfo;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_profile_tab, null);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Get arguments
        try {
            // Any failure here, such as missing arguments, is logged; moduleId then stays 0 and
            // the user fields stay null.
            Bundle arguments = getArguments();
            moduleId = arguments.getLong("ARG_MODULE_ID");
            userName = arguments.getString("ARG_USER_NAME");
            userId = arguments.getString("ARG_USER_ID");
            this.moduleInfo = appContext.forumManager.getModule(moduleId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // The background uses the action bar colour and the tab text its contrast colour, so the
        // labels stay readable on a light or a dark bar.
        tabStrip.setBackgroundColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor));
        tabStrip.setIndicatorColor(0xff96aa39);
        tabStrip.setIndicatorHeight(8);
        tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)));
        // A transparent colour and a height of zero hide the underline and the dividers.
        tabStrip.setUnderlineColor(Color.TRANSPARENT);
        tabStrip.setUnderlineHeight(0);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setDividerPadding(0);
        tabStrip.setAllCaps(true);

        pager = (ViewPager) view.findViewById(R.id.pager);
        // ViewPager raises any limit below 1 to 1, so the pages next to the current one are still
        // created.
        pager.setOffscreenPageLimit(0);

        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // 4 dp is converted to pixels for the current screen; at a density of 2.0 this gives 8 px
        // between pages.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        // The strip is bound after the adapter is set, because it reads the titles and page count
        // from the pager's adapter.
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public final class ProfilePagerAdapter extends FragmentPagerAdapter {
        /**
         * The titles are resolved when the adapter is built in onViewCreated, while the fragment
         * is attached. Their number sets getCount, so the positions run from 0 to 2.
         */
        private final String[] titles = {getString(R.string.profile), getString(R.string.started_by), getString(R.string.replies)};

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public final int getCount() {
            return titles.length;
        }

        /**
         * FragmentPagerAdapter calls this only when the child fragment manager has no fragment for
         * the position yet. Position 1 lists started topics, position 2 replies, and any other
         * position the profile. All three get the same module and user arguments and are retained
         * across configuration changes.
         */
        @Override
        public final Fragment getItem(int position) {
            BaseFragment fragment;
            if (position == 1) {
                //Display mode: Started By
                fragment = new ForumPostsFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_USER_NAME", userName);
                args.putString("ARG_USER_ID", userId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.StartedBy);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
            } else if (position == 2) {
                //Display mode: Replied By
                fragment = new ForumPostsFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_USER_NAME", userName);
                args.putString("ARG_USER_ID", userId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.RepliedBy);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
            } else {
                //Display mode: Default view
                fragment = new ForumProfileFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_USER_NAME", userName);
                args.putString("ARG_USER_ID", userId);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
            }

            return fragment;
        }
    }

}
