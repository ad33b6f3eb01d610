/*
 * Shows a scrollable tab bar over a ViewPager of HuifangSubFragment pages: a first page titled 全部
 * with course type id 0, then one per course type. onCreateView builds the pages at once from a
 * JSON list cached via SPUtils, if any, and always calls getCourseTypeList. That method fetches
 * the list on a worker thread and posts the result to the handler. The fetched list replaces the
 * cache but builds pages only when no cache was used, so cached tabs stay until the view is next
 * created. The inner adapter reads the parallel lists tabIndicators and tabFragments.
 */
package com.zenraro.zishi.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;
import com.zenraro.zishi.playBackFragment.HuifangSubFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HuifangFragment  extends Fragment {

    private View view;
    private TabLayout mTabTl;
    private ViewPager mContentVp;

    private PlayBackContentPagerAdapter contentAdapter;

    private List<String> tabIndicators;
    private List<HuifangSubFragment> tabFragments;
    private String phoneNumber = "";
    /**
     * Created on construction, so posted Runnables run on the looper of the thread that built the
     * fragment. The network callback relies on this to touch views, which requires the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Must be set before initContent runs, because initContent reads it and fails on null. It
     * holds the cached list first, then the fetched one.
     */
    private JSONArray coursceTypesJson = null;
    private boolean getCourseFromCache = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_huifang, container, false);

        phoneNumber = SPUtils.getAsString(getContext(),"phoneNumber");

        //初始化控件
        mTabTl = view.findViewById(R.id.tl_tab_playback);
        mContentVp = view.findViewById(R.id.vp_content_playback);

        String coursceTypesStr = SPUtils.getAsString(getContext(),"coursceTypes");
        // Null covers a missing key and the empty check covers a blank value. Both fall through to
        // the fetch alone, leaving the pager without an adapter until the fetch returns.
        if(coursceTypesStr != null && !coursceTypesStr.equals("")){
            Log.i("coursceTypesStrA",coursceTypesStr);
            getCourseFromCache = true;
            coursceTypesJson = JSON.parseArray(coursceTypesStr);
            // initContent must come before initTab, because setupWithViewPager takes its tabs and
            // titles from the adapter set here.
            initContent();
            initTab();
            getCourseTypeList();
        }else{
            getCourseTypeList();
        }

        return view;
    }

    private void initTab() {
        mTabTl.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabTl.setTabTextColors(ContextCompat.getColor(getContext(),R.color.white), ContextCompat.getColor(getContext(),R.color.colorPrimary));
        mTabTl.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
        mTabTl.setTabIndicatorFullWidth(true);
        ViewCompat.setElevation(mTabTl,10);
        mTabTl.setupWithViewPager(mContentVp);
    }

    private void initContent() {
        Log.i("HuifangFragment",coursceTypesJson.toJSONString());
        tabIndicators = new ArrayList<>();
        tabFragments = new ArrayList<>();

        // Index 0 is always this catch-all page with type id 0, so page i+1 corresponds to JSON
        // entry i. For example, a two-entry list gives three tabs.
        tabIndicators.add("全部");
        HuifangSubFragment huifangSubFragment = new HuifangSubFragment();
        huifangSubFragment.setCourseTypeId(0);
        tabFragments.add(huifangSubFragment);

        for(int i = 0; i < coursceTypesJson.size(); i++) {
            JSONObject courseType = coursceTypesJson.getJSONObject(i);
            String courseTypeName = courseType.getString("courseTypeName");
            // getLong yields a Long that is unboxed here, so each entry must carry a courseTypeId
            // value.
            long courseTypeId = courseType.getLong("courseTypeId");
            tabIndicators.add(courseTypeName);
            HuifangSubFragment subFragment = new HuifangSubFragment();
            subFragment.setCourseTypeId(courseTypeId);
            tabFragments.add(subFragment);
        }

        contentAdapter = new PlayBackContentPagerAdapter(getChildFragmentManager());
        mContentVp.setAdapter(contentAdapter);
    }

    private void getCourseTypeList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlString = "https://www.studio.example/getCourseTypeList?phoneNumber=" + phoneNumber;
                    URL url = new URL(urlString);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    //读取超时
                    urlConn.setReadTimeout(5000);
                    //设置数据请求方式
                    urlConn.setRequestMethod("GET");

                    //先声明返回的结果
                    final StringBuffer sb = new StringBuffer();
                    String readlines ;
                    BufferedReader breader = new BufferedReader(
                            new InputStreamReader(urlConn.getInputStream(), "UTF-8"));

                    while ((readlines =breader.readLine())!=null) {
                        sb.append(readlines);
                    }


                    // The parse and any view work happen in the posted Runnable, not on the worker
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If the body is unparsable or lacks result, the exception here is
                                // caught below and the tabs stay as they were.
                                JSONObject jsonObject = JSON.parseObject(sb.toString());
                                //返回 SUCCESS 说明数据获取成功了
                                if(jsonObject.getString("result").equals("SUCCESS")){
                                    JSONArray courseTypes = jsonObject.getJSONArray("datalist");
                                    // The raw array is cached as a string, the same form
                                    // onCreateView parses back on the next visit.
                                    SPUtils.put(getContext(),"coursceTypes",courseTypes.toJSONString());
                                    Log.i("coursceTypesStrB",courseTypes.toJSONString());
                                    coursceTypesJson = courseTypes;
                                    if(!getCourseFromCache){
                                        initContent();
                                        initTab();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("GetZhiboDatas", "直播数据获取失败");
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();  //开启线程
    }

    class PlayBackContentPagerAdapter extends FragmentPagerAdapter {

        public PlayBackContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the prebuilt instance, so the adapter never recreates pages, and indices
            // match tabIndicators.
            return tabFragments.get(i);
        }

        @Override
        public int getCount() {
            return tabIndicators.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabIndicators.get(position);
        }

        /**
         * The empty override skips FragmentPagerAdapter's detach, so pages that leave the
         * offscreen range stay attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    /**
     * Calendar numbers the week 1 for Sunday through 7 for Saturday, and exactly one branch
     * matches. For example, distance -1 on a Monday yields 1 and returns 日.
     */
    static String getWeekDay(int distance) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, distance);
        int i = cal.get(Calendar.DAY_OF_WEEK);
        String weekDay = "";
        //获取是周几
        if (i == 1) {
            weekDay = weekDay + "日";
        }
        if (i == 2) {
            weekDay = weekDay + "一";
        }
        if (i == 3) {
            weekDay = weekDay + "二";
        }
        if (i == 4) {
            weekDay = weekDay + "三";
        }
        if (i == 5) {
            weekDay = weekDay + "四";
        }
        if (i == 6) {
            weekDay = weekDay + "五";
        }

        if (i == 7) {
            weekDay = weekDay + "六";
        }
        return weekDay;
    }

    static String getFormatDateString(int distance) {
        //获取距今天 distance 天的日期
        Calendar calendar = Calendar.getInstance();
        // add rolls over into larger fields, so distance 1 on a month's last day gives the first
        // of the next month. The result is formatted in the default time zone and also printed to
        // standard output.
        calendar.add(Calendar. DAY_OF_MONTH , distance);
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = simpleDateFormat.format(date);
        System.out.println(strDate);
        return strDate;
    }
}
