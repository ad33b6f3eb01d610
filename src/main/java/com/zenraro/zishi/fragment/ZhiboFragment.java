/*
 * Builds DAY_COUNT tabs when the view is created. Each index i is passed to HuifangFragment as a
 * day offset, which yields a date string for one ZhiboSubFragment and a two-line tab title. The
 * fragments are kept in tabFragments and the adapter returns them as they are, so
 * refreshCurrentDay can reach the shown page through the pager's current index. Refreshes come
 * from three places: the first post after layout, each page selection, and the tab being shown
 * again through onHiddenChanged.
 */
package com.zenraro.zishi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenraro.zishi.R;
import com.zenraro.zishi.liveFragment.ZhiboSubFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Live tab page: one tab per coming day (today first), each holding a ZhiboSubFragment of that
 * date. The shown day's course list is fetched again whenever it is selected or the tab returns.
 */
public class ZhiboFragment extends Fragment {

    /** 显示的天数 */
    private static final int DAY_COUNT = 7;

    private View view;
    private TabLayout mTabTl;
    private ViewPager mContentVp;

    private List<String> tabIndicators = new ArrayList<>();
    private List<ZhiboSubFragment> tabFragments = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_zhibo, container, false);
        mTabTl = view.findViewById(R.id.tl_tab_live);
        mContentVp = view.findViewById(R.id.vp_content_live);
        initContent();
        initTab();
        return view;
    }

    private void initContent() {
        // Cleared first because onCreateView runs again when the view is recreated, and appending
        // would double the tabs.
        tabIndicators.clear();
        tabFragments.clear();
        for (int i = 0; i < DAY_COUNT; i++) {
            String dateStr = HuifangFragment.getFormatDateString(i);
            //例: 周三 06-12
            tabIndicators.add("周" + HuifangFragment.getWeekDay(i) + "\n" + dateStr.substring(5));
            ZhiboSubFragment subFragment = new ZhiboSubFragment();
            subFragment.setDate(dateStr);
            tabFragments.add(subFragment);
        }
        mContentVp.setAdapter(new LiveContentPagerAdapter(getChildFragmentManager()));
        // ViewPager does not report the page it starts on as selected, which is why the first day
        // is refreshed by the post below.
        mContentVp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshCurrentDay();
            }
        });
        // Runs after the pager's first layout, when the first day's fragment is attached.
        mContentVp.post(this::refreshCurrentDay);
    }

    private void initTab() {
        mTabTl.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabTl.setTabTextColors(ContextCompat.getColor(getContext(), R.color.white), ContextCompat.getColor(getContext(), R.color.colorPrimary));
        mTabTl.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        // Must follow setAdapter in initContent, because the tabs are built from the adapter's
        // count and getPageTitle. Tabs are white when unselected and colorPrimary when selected.
        mTabTl.setupWithViewPager(mContentVp);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshCurrentDay();
        }
    }

    /** 获取当前日期页的直播列表 */
    private void refreshCurrentDay() {
        ZhiboSubFragment current = tabFragments.get(mContentVp.getCurrentItem());
        // A day fragment that is not yet added to the manager is skipped and gets no fetch from
        // this call.
        if (current.isAdded()) {
            current.getZhiboDatas();
        }
    }

    class LiveContentPagerAdapter extends FragmentPagerAdapter {

        public LiveContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return tabFragments.get(i);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabIndicators.get(position);
        }
    }
}
