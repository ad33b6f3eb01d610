/*
 * Signs a user in against the test server and checks MainActivity's bottom tabs. These cover the
 * home numbers, rankings, carousel and mall page, the live schedule for each day, the playback
 * lists by type, and the My page. They also check the sign-out on a changed token and the update
 * dialog for a newer server version. Pager pages are found by the tags FragmentPagerAdapter gives
 * them, and the helpers wait until a page's list has an adapter before reading rows. One test
 * binds RvAdapter and RoomRankAdapter directly to a single holder, to check that rebinding
 * replaces what the earlier item showed. Server values changed by a test are put back in finally
 * blocks, even when an assertion fails.
 */
package com.zenraro.zishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.android.material.tabs.TabLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.youth.banner.Banner;
import com.zenraro.zishi.Adapter.RoomRankAdapter;
import com.zenraro.zishi.Adapter.RvAdapter;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.fragment.HuifangFragment;
import com.zenraro.zishi.fragment.ZhiboFragment;
import com.zenraro.zishi.start.AppStart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's four tabs (Home, Live, Playback, My) for a signed-in user. */
public class MainTabsTest extends AppTest {

    private static void shows(View view, String... texts) {
        // Passes once every given text is among AppStart.texts of the view, in any order and with
        // other texts allowed.
        waitUntil(() -> AppStart.texts(view).containsAll(Arrays.asList(texts)));
    }

    private static void assertOpens(Class<?> type, String url) {
        // The class must match exactly, but only the beginning of pageUrl is compared; the full
        // URL is the failure message.
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("pageUrl"), intent.getStringExtra("pageUrl").startsWith(url));
    }

    private static void tab(TabLayout tabs, int i) {
        // Clicks the tab's own view, as a user tap would, then gives the pager and its page one
        // second of looper time.
        tabs.getTabAt(i).view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The view of the pager's page i (a FragmentPagerAdapter page in that manager), once its list is set. */
    private static View page(FragmentManager fm, int pagerId, int i) {
        // The one-element array lets the lambda keep the fragment from its last try.
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages.
        Fragment[] page = new Fragment[1];
        waitUntil(() -> (page[0] = fm.findFragmentByTag("android:switcher:" + pagerId + ":" + i)) != null
                && page[0].getView() != null && ((RecyclerView) page[0].getView().findViewById(R.id.rv)).getAdapter() != null);
        return page[0].getView();
    }

    private static RecyclerView list(FragmentManager fm, int pagerId, int i) {
        return page(fm, pagerId, i).findViewById(R.id.rv);
    }

    /** The course names of the rows laid out, in list order. */
    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        // Stops at the first position with no laid-out holder, so only rows on screen are named,
        // counted from position 0.
        for (int i = 0; rv.findViewHolderForAdapterPosition(i) != null; i++) {
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.courseName)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView rv, String name) {
        // Searches the laid-out children, so the row returned can take a click; if it fails, the
        // error lists the names that are on screen.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (((TextView) row.findViewById(R.id.courseName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name + " not listed: " + names(rv));
    }

    @Test
    public void homeShowsNumbersAndRanks_tokenChangeSignsOut_nextUserRanksOtherwise() {
        MainActivity main = signIn("13800001111");
        View home = main.findViewById(R.id.fragment);
        // The home numbers and both ranking labels for 13800001111; the text right after 本周排名(2)
        // must begin with 击败了.
        shows(home, "356.5", "4", "120", "30", "900", "本周排名(2)", "总排名(2)");
        assertTrue(AppStart.texts(home).get(AppStart.texts(home).indexOf("本周排名(2)") + 1).startsWith("击败了"));
        // week top 3: 13800002222 (avatar) first; total top 3: 13800003333 (no avatar) first
        imageShown(main.findViewById(R.id.weekRankUser1));
        assertNull(((ImageView) main.findViewById(R.id.totalRankUser1)).getDrawable());
        assertNull("same version, no dialog", ShadowAlertDialog.getLatestAlertDialog());
        // Sign-in registers for push with the phone number as alias and with the zishiuser tag.
        SharedPreferences push = main.getSharedPreferences("jpush_registration", 0);
        assertEquals("13800001111", push.getString("alias", null));
        assertTrue(push.getStringSet("tags", null).contains("zishiuser"));

        // Once the server's token no longer matches, moving to My and back to Home finishes the
        // main screen, and the login screen follows.
        server.setAppToken("13800001111", "signed-in-elsewhere");
        // a profile without a birth date is still stored and its token checked
        server.setUserField("13800001111", "birthDate", null);
        try {
            click(main, R.id.navigation_my);
            click(main, R.id.navigation_home);
            waitUntil(main::isFinishing);
        } finally {
            server.setUserField("13800001111", "birthDate", "1992-05-01 00:00:00");
        }
        next(LoginActivity.class);

        MainActivity second = signIn("13800002222");
        // The second user ranks differently: first in the week, with 击败所有用户 shown, and third
        // overall.
        shows(second.findViewById(R.id.fragment), "512.0", "200", "600", "本周排名(1)", "击败所有用户", "总排名(3)");
    }

    @Test
    public void carouselTapOpensThePageOfItsLinkType() {
        MainActivity main = signIn("13800001111");
        Banner<?, ?> banner = main.findViewById(R.id.banner);
        // The banner is ready once it holds three real items and its area is visible.
        waitUntil(() -> banner.getRealCount() == 3 && main.findViewById(R.id.bannerArea).getVisibility() == View.VISIBLE);
        String[][] pages = {
                {WebViewNoTitleActivity.class.getName(), "http://www.app-server.example/app/courseDetail.html?courseId=102"},
                {WebViewNoTitleActivity.class.getName(), "http://www.app-server.example/app/productDetails.html?pk_Id=7"},
                {WebViewActivity.class.getName(), "http://www.app-server.example/app/guide.html"}};
        drain();
        for (int i = 0; i < 3; i++) {
            // Position i + 1 shows real item i, so the three rounds tap items 0 to 2 in order,
            // without a smooth scroll.
            banner.setCurrentItem(i + 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            ((ViewGroup) banner.getViewPager2().getChildAt(0)).getChildAt(0).performClick();
            Intent intent = started();
            assertEquals(pages[i][0], intent.getComponent().getClassName());
            assertEquals(pages[i][1], intent.getStringExtra("pageUrl"));
        }
    }

    @Test
    public void newerServerVersionShowsUpdateDialog() {
        // With the server at 1.0, the other tests see no dialog; 2.0 brings up the update dialog
        // titled 版本更新.
        server.setAppVersion("2.0");
        try {
            MainActivity main = signIn("13800001111");
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        } finally {
            server.setAppVersion("1.0");
        }
    }

    @Test
    public void homeMallTabShowsLoadingUntilPageLoads_pullReloads() {
        MainActivity main = signIn("13800001111");
        ViewGroup box = main.findViewById(R.id.loadingBox);
        click(main, R.id.zsscBtn2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.zsfzBlock).getVisibility());
        // The mall button shows the web block and adds a loading view to loadingBox, which then
        // has two children; onPageFinished takes it out again, leaving one.
        assertEquals(2, box.getChildCount());
        WebView web = main.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.app-server.example/app/mall.html"));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(1, box.getChildCount());
        // the app's own pages open in place, other sites in the browser
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.app-server.example/app/guide.html");
        assertEquals("https://www.app-server.example/app/guide.html", shadowOf(web).getLastLoadedUrl());
        drain();
        // A URL on another site starts an activity with that URL as its data, and the web view
        // keeps its last URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/");
        assertEquals("https://www.example.com/", started().getDataString());
        assertEquals("https://www.app-server.example/app/guide.html", shadowOf(web).getLastLoadedUrl());
        ((RefreshLayout) main.findViewById(R.id.srl_fresh)).autoRefresh();
        // Pull to refresh, given two seconds of looper time, reloads the web view exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void liveShowsEachDaysCourses_subscribeToggles_rowOpensCourse() {
        MainActivity main = signIn("13800001111");
        click(main, R.id.navigation_zhibo);
        TabLayout tabs = main.findViewById(R.id.tl_tab_live);
        // The live pager's pages sit in ZhiboFragment's child manager, so they are looked up
        // there, not in the activity's manager.
        FragmentManager fm = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ZhiboFragment) fm = f.getChildFragmentManager();
        }
        // Expected course names for each of the seven day tabs, in list order; two of the days
        // have no courses.
        String[][] days = {{"夜跑燃脂"}, {"核心塑形", "HIIT进阶"}, {"肩颈放松"}, {"晨间塑形"}, {}, {"EMS私教课"}, {}};
        for (int d = 0; d < days.length; d++) {
            tab(tabs, d);
            RecyclerView rv = list(fm, R.id.vp_content_live, d);
            String[] day = days[d];
            waitUntil(() -> names(rv).equals(Arrays.asList(day)));
        }
        tab(tabs, 1);
        RecyclerView rv = list(fm, R.id.vp_content_live, 1);
        // HIIT进阶 starts out subscribed. Tapping 核心塑形 twice turns its button to 已预约 and then back
        // to 预约.
        assertEquals("已预约", ((TextView) row(rv, "HIIT进阶").findViewById(R.id.yuyueBtn)).getText().toString());
        for (String next : new String[]{"已预约", "预约"}) {
            row(rv, "核心塑形").findViewById(R.id.yuyueBtn).performClick();
            waitUntil(() -> ((TextView) row(rv, "核心塑形").findViewById(R.id.yuyueBtn)).getText().toString().equals(next));
        }
        drain();
        row(rv, "核心塑形").performClick();
        // Opening the row needs only the start of the URL, for course 102 with more parameters
        // after the '&'.
        assertOpens(WebViewNoTitleActivity.class, "http://www.sample-host.example/app/courseDetail.html?courseId=102&");
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void recycledRowsShowTheirOwnCourseAndRank() {
        Context app = RuntimeEnvironment.getApplication();
        // The signed-in user is stored as being in group 12.
        SPUtils.put(app, "userGroupIds", ",12,");
        // Item 0 is a state-1 course of group 12 and item 1 a state-0 course of group 1.
        JSONArray courses = JSON.parseArray("[" + course(1, "12") + "," + course(0, "1") + "]");
        RecyclerView.Adapter rows = new RvAdapter(courses, app);
        // One holder bound to item 0 and then item 1 acts like a recycled row.
        RecyclerView.ViewHolder row = rows.createViewHolder(new FrameLayout(app), 0);
        rows.onBindViewHolder(row, 0);
        rows.onBindViewHolder(row, 1);
        // the live course's row, rebound to an upcoming course of group 1, which a user of group 12 is not in
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.courseBeginTimeTxt).getVisibility());
        // The adapter has written allowWatch into item 1's own JSON object, and it is false for
        // this user.
        assertFalse(courses.getJSONObject(1).getBoolean("allowWatch"));

        // The first rank has an avatar URL and the second an empty one; rebinding the same holder
        // must clear the first image.
        RecyclerView.Adapter ranks = new RoomRankAdapter(JSON.parseArray("[{nickName:'阿May',rownum:1,userLevel:2,weekWatchMinutes:200,"
                + "userHeadPic:'http://www.app-server.example/upload/avatar2222.png'},{nickName:'跑者',rownum:2,userLevel:1,weekWatchMinutes:30,userHeadPic:''}]"), app);
        RecyclerView.ViewHolder rank = ranks.createViewHolder(new FrameLayout(app), 0);
        ranks.onBindViewHolder(rank, 0);
        ImageView avatar = rank.itemView.findViewById(R.id.headimg);
        imageShown(avatar);
        ranks.onBindViewHolder(rank, 1);
        assertNull(avatar.getDrawable());
    }

    private static String course(int state, String group) {
        // courseId is 900 plus the state, so state 1 gives 901 and state 0 gives 900.
        return "{courseId:" + (900 + state) + ",courseName:'课',courseBeginTime:'2026-01-01 19:30:00',courseTime:30,courseState:" + state
                + ",isSubscription:false,courseTypeIcon:'type_fat.png',courseDifficult:3,courseProperty:'group',courseUsersGroup:'" + group + "',isCharge:0}";
    }

    @Test
    public void playbackListsType_hotReorders_loadMoreAddsPage2_rowOpensCourse() {
        MainActivity main = signIn("13800001111");
        click(main, R.id.navigation_huifang);
        TabLayout tabs = main.findViewById(R.id.tl_tab_playback);
        // The playback tabs are built from the server's types; there must be four, with 燃脂 at
        // index 1.
        waitUntil(() -> tabs.getTabCount() == 4);
        FragmentManager fm = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HuifangFragment) fm = f.getChildFragmentManager();
        }
        assertEquals("燃脂", tabs.getTabAt(1).getText().toString());
        tab(tabs, 1);
        View burnPage = page(fm, R.id.vp_content_playback, 1);
        RecyclerView burn = burnPage.findViewById(R.id.rv);
        // The 燃脂 type lists 8 courses, led by 燃脂入门1, and the hot-order button then puts HIIT挑战1
        // and HIIT挑战2 first.
        waitUntil(() -> burn.getAdapter().getItemCount() == 8 && names(burn).get(0).equals("燃脂入门1"));
        burnPage.findViewById(R.id.hotOrderBtn).performClick();
        waitUntil(() -> names(burn).size() > 1 && names(burn).subList(0, 2).equals(Arrays.asList("HIIT挑战1", "HIIT挑战2")));

        tab(tabs, 0);
        RecyclerView all = list(fm, R.id.vp_content_playback, 0);
        // The first page of all types holds 20 courses, and loading more adds 4 from page 2 to
        // make 24. A refresh goes back to page 1, with 20 again.
        waitUntil(() -> all.getAdapter().getItemCount() == 20);
        RefreshLayout refresh = page(fm, R.id.vp_content_playback, 0).findViewById(R.id.refreshLayout);
        refresh.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> all.getAdapter().getItemCount() == 24);
        refresh.autoRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> all.getAdapter().getItemCount() == 20);

        drain();
        row(all, "燃脂入门1").performClick();
        // The course row opens WebViewNoTitleActivity for course 201, with more parameters after
        // the '&'.
        assertOpens(WebViewNoTitleActivity.class, "http://www.training-app.example/app/courseDetail.html?courseId=201&");
    }

    @Test
    public void playbackPagesShowAgainInARecreatedView() {
        MainActivity main = signIn("13800001111");
        click(main, R.id.navigation_huifang);
        waitUntil(() -> ((TabLayout) main.findViewById(R.id.tl_tab_playback)).getTabCount() == 4);
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment huifang = fm.getFragments().stream().filter(f -> f instanceof HuifangFragment).findFirst().get();
        // Detaching and attaching destroy and rebuild the fragment's view; the rebuilt pager must
        // again show a page with a list.
        fm.beginTransaction().detach(huifang).commitNow();
        fm.beginTransaction().attach(huifang).commitNow();
        ViewGroup pager = huifang.getView().findViewById(R.id.vp_content_playback);
        waitUntil(() -> pager.getChildCount() > 0 && pager.getChildAt(0).findViewById(R.id.rv) != null);
    }

    @Test
    public void myShowsUser() {
        MainActivity main = signIn("13800001111");
        click(main, R.id.navigation_my);
        // The My tab shows the user's name 小明 and 未连接 while no belt is linked.
        shows(main.findViewById(R.id.fragment), "小明", "未连接");
        imageShown(main.findViewById(R.id.userHeadPicImg));
        WebView info = main.findViewById(R.id.zsfzContainer).findViewById(R.id.webView);
        assertTrue(shadowOf(info).getLastLoadedUrl().startsWith("https://www.app-host.example/app/myInfo.html"));
        drain();
        shadowOf(info).getWebViewClient().shouldOverrideUrlLoading(info, "https://www.example.com/");
        assertEquals("https://www.example.com/", started().getDataString());
        click(main, R.id.emsBtn);
        // The EMS button stores "none" as smsPlayerMode.
        assertEquals("none", SPUtils.getAsString(main, "smsPlayerMode"));
    }
}
