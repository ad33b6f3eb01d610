/*
 * Shows one day's live courses in a two-column grid, taking them from a JSON object cached in
 * SPUtils under "liveDataList" and keyed by the date string given through setDate. getZhiboDatas
 * fetches the full list on a background thread, caches its "datalist" object and then calls
 * initDatas, which refills the courses array that the adapter reads. Item clicks either open a
 * course detail web page or, for open and vip courses, save ids to SPUtils and start WatchActivity
 * for live or playback. Subscribing or unsubscribing sends a request and, on success, triggers the
 * same fetch and refresh.
 */
package com.zenraro.zishi.liveFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenraro.zishi.Adapter.RvAdapter;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;
import com.zenraro.zishi.WatchActivity;
import com.zenraro.zishi.WebViewNoTitleActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ZhiboSubFragment extends Fragment {
    private View view;
    RecyclerView rv;
    RvAdapter rvAdapter;
    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that
     * constructed it; both network callbacks use it to touch SPUtils and the adapter away from the
     * worker thread.
     */
    private Handler handler = new Handler();
    /**
     * The same array instance is handed to RvAdapter, so initDatas must clear and refill it in
     * place; assigning a new array would leave the adapter showing the old list.
     */
    private JSONArray courses=new JSONArray(); //课程列表
    /**
     * Key into the cached liveDataList object; it must be set before the view is created, since
     * onCreateView reaches initDatas through initpage.
     */
    private String dateStr="";

    /**
     * User fields read from SPUtils in initpage; all but phoneNumber are reloaded whenever the
     * fragment becomes visible, and phoneNumber goes into every request URL.
     */
    private String phoneNumber = "";
    String userGroupIds = "";
    int isVip = 0;
    String vipDueTime = "";

    /**
     * Only stores the key; the grid changes only on the next initDatas call.
     */
    public void setDate(String dateStr) {
        this.dateStr = dateStr;
    }

    private Runnable runnable;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_zhibosub, container, false);
        initpage();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter exists only after onCreateView, so earlier calls just record the hint. Once
        // built, user fields are reloaded and rows redrawn so VIP or group changes show without
        // refetching.
        if (this.getUserVisibleHint()) {
            Log.i("setUserVisibleHint", "ZhiboSubFragment");
            if (rvAdapter != null) {
                userGroupIds = SPUtils.getAsString(getContext(), "userGroupIds");
                isVip = (int) SPUtils.get(getContext(), "isVip", 0);
                vipDueTime = SPUtils.getAsString(getContext(), "vipDueTime");
                rvAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * User fields are read first, then the grid and its listeners are built, and initDatas runs
     * last so any cached list appears at once, before any network fetch.
     */
    private void initpage() {
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        userGroupIds = SPUtils.getAsString(getContext(), "userGroupIds");
        if (SPUtils.get(getContext(), "isVip", 0) != null) {
            isVip = (int) SPUtils.get(getContext(), "isVip", 0);
        }
        vipDueTime = SPUtils.getAsString(getContext(), "vipDueTime");
        rv = (RecyclerView) view.findViewById(R.id.rv);
        rvAdapter = new RvAdapter(courses, getContext());
        rvAdapter.setHasStableIds(true);
        rv.setAdapter(rvAdapter);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));

        rvAdapter.setMyClickListener(new RvAdapter.MyClickListener() {
            @Override
            public void setOnClickListener(int position) {
                // Every handler looks up the row by adapter position in courses, the same array
                // the adapter displays, so positions line up.
                JSONObject lessonObj = courses.getJSONObject(position);
                String pageName = lessonObj.getString("courseName");
                // The millisecond timestamp in t makes each detail URL distinct, so a cached copy
                // of the page is not reused.
                String pageUrl = "http://www.sample-host.example/app/courseDetail.html?courseId="+lessonObj.getString("courseId")+"&t="+System.currentTimeMillis();
                openWebViewNotitle(pageName,pageUrl);
            }

            @Override
            public void setOnLongClickListener(int position) {

            }

            @Override
            public void setYuyueBtnClickListener(int position) {
                JSONObject lessonObj = courses.getJSONObject(position);
                int courseId = lessonObj.getInteger("courseId");
                Boolean isSubscription = lessonObj.getBoolean("isSubscription");
                // The current isSubscription value is sent along; the refresh that follows a
                // successful response brings back the new state.
                usersSubscripCourse(position, courseId, isSubscription);
            }

            @Override
            public void setBtnClickListener(int position) {
                JSONObject lessonObj = courses.getJSONObject(position);
                String courseProperty = lessonObj.getString("courseProperty");
                // Only open and vip courses go to the player; any other property falls back to the
                // course detail page.
                if (courseProperty.equals("open") || courseProperty.equals("vip")) {
                    String courseId = lessonObj.getString("courseId");
                    String liveHomeId = lessonObj.getString("liveHomeId");
                    Boolean allowWatch = lessonObj.getBoolean("allowWatch");
                    // The WatchActivity intent carries only a type, so the course id, room id and
                    // watch permission are written to SPUtils before it starts.
                    SPUtils.put(getContext(),"allowWatch",allowWatch.toString());
                    SPUtils.put(getContext(),"courseId",courseId);
                    SPUtils.put(getContext(),"watchId",liveHomeId);
                    openWatchPlayback(liveHomeId);
                } else {
                    String pageName = lessonObj.getString("courseName");
                    String pageUrl = "http://www.sample-host.example/app/courseDetail.html?courseId="+lessonObj.getString("courseId")+"&t="+System.currentTimeMillis();
                    openWebViewNotitle(pageName,pageUrl);
                }
            }

            @Override
            public void setBtnLiveClickListener(int position) {
                JSONObject lessonObj = courses.getJSONObject(position);
                String courseProperty = lessonObj.getString("courseProperty");
                // Same branching as the playback button, but the live view is started instead.
                if (courseProperty.equals("open") || courseProperty.equals("vip")) {
                    String courseId = lessonObj.getString("courseId");
                    String liveHomeId = lessonObj.getString("liveHomeId");
                    Boolean allowWatch = lessonObj.getBoolean("allowWatch");
                    SPUtils.put(getContext(),"allowWatch",allowWatch.toString());
                    SPUtils.put(getContext(),"courseId",courseId);
                    SPUtils.put(getContext(),"watchId",liveHomeId);
                    openWatchLive(liveHomeId);
                } else {
                    String pageName = lessonObj.getString("courseName");
                    String pageUrl = "http://www.sample-host.example/app/courseDetail.html?courseId="+lessonObj.getString("courseId")+"&t="+System.currentTimeMillis();
                    openWebViewNotitle(pageName,pageUrl);
                }
            }
        });
        initDatas();
    }

    /**
     * True only when vipDueTime parses as yyyy-MM-dd HH:mm:ss, the current time is before it, and
     * isVip is 1; a null time or a ParseException gives false.
     */
    private boolean checkUserVipPower() {
        boolean power = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (vipDueTime != null) {
            try {
                Date date = sdf.parse(vipDueTime);
                Date now = new Date();
                if (now.before(date)) {
                    if (isVip == 1) {
                        power = true;
                    }
                }
            } catch (ParseException e) {
            }
        }
        return power;
    }

    /**
     * Splits the course's comma-separated group ids and returns true on the first one found in
     * userGroupIds, where brackets and commas all act as separators. Example: userGroupIds "[3,7]"
     * splits into "", "3", "7"; courseGroupIds "7,9" matches on "7" and returns true. Empty ids
     * are skipped so blank tokens on both sides never match.
     */
    private boolean checkUserCoursePower(String courseGroupIds) {
        boolean power = false;
        String[] cg = courseGroupIds.split(",");
        if (cg.length > 0) {
            for (int i=0;i<cg.length;i++) {
                String groupId = cg[i];
                if (!groupId.isEmpty() && Arrays.asList(userGroupIds.split("[\\[\\],]")).contains(groupId)) {
                    power = true;
                    return power;
                }
            }
        }
        return power;
    }

    //预约课程 或 取消预约课程
    private void usersSubscripCourse(int position, final int courseId, final Boolean isSubscription) {
        // The GET runs on a new thread because Android forbids network calls on the main thread;
        // any failure is only printed, leaving the list as it was.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String getUrl = "http://www.sample-host.example/usersSubscripCourse?phoneNumber="+phoneNumber+"&courseId="+courseId+
                            "&isSubscription="+String.valueOf(isSubscription);
                    URL getRl = new URL(getUrl);
                    HttpURLConnection conn = (HttpURLConnection) getRl.openConnection();
                    // Only a read timeout of 5 s is set; the connect phase is not limited here.
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    final StringBuffer sb = new StringBuffer();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String ss = sb.toString();
                                Log.i("usersSubscripCourse: ", ss);
                                JSONObject resultObj = JSON.parseObject(ss);
                                String result = resultObj.getString("result");
                                if (result.equals("SUCCESS")) {
                                    // After a successful change the whole list is refetched rather
                                    // than patching one row, so the button state comes from the
                                    // server.
                                    getZhiboDatas();
                                }
                            } catch (Exception e) {
                                Log.e("usersSubscripCourse", "订阅/取消订阅异常");
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the complete course map for the phone number, not just dateStr's day; only a
     * "SUCCESS" result overwrites the cache, and errors keep the old one.
     */
    public void getZhiboDatas() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String getUrl = "http://www.sample-host.example/getLiveCourseList?phoneNumber="+phoneNumber;
                    URL getRl = new URL(getUrl);
                    HttpURLConnection conn = (HttpURLConnection) getRl.openConnection();
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    final StringBuffer sb = new StringBuffer();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject datObj = JSON.parseObject(sb.toString());
                                String result = datObj.getString("result");
                                if (result.equals("SUCCESS")) {
                                    JSONObject llObj = datObj.getJSONObject("datalist");
                                    // Caching the whole map lets fragments for other dates read
                                    // the same data through initDatas without their own request.
                                    SPUtils.put(getContext(), "liveDataList", llObj.toJSONString());
                                    initDatas();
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
        }).start();
    }

    /**
     * Started through the host activity with request code 20, so any result is delivered to the
     * activity's onActivityResult, not this fragment's.
     */
    private void openWebViewNotitle(String pageName,String pageUrl){
        Intent intent = new Intent();
        intent.setClass(getActivity(),WebViewNoTitleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pageName",pageName);
        bundle.putString("pageUrl",pageUrl);
        intent.putExtras(bundle);
        getActivity().startActivityForResult(intent, 20);
    }

    public void openWatchLive(String courseId) {
        Intent detailIntent = new Intent(this.getContext(), WatchActivity.class);
        // Type 1 requests the live view; openWatchPlayback sends 2 for playback.
        detailIntent.putExtra("type",1);
        startActivity(detailIntent);
    }

    public void openWatchPlayback(String courseId) {
        Intent detailIntent = new Intent(this.getContext(), WatchActivity.class);
        detailIntent.putExtra("type",2);
        startActivity(detailIntent);
    }

    /**
     * Rebuilds courses from the cache: with no cached string the list is left untouched, while a
     * cache with no entry for dateStr clears it and shows an empty grid. Before initpage has built
     * the adapter the call only logs.
     */
    public void initDatas(){
        Log.i("DateStr",dateStr);
        String liveDataListJson = SPUtils.getAsString(getContext(), "liveDataList");
        if (liveDataListJson != null) {
            JSONObject liveDataList = JSON.parseObject(liveDataListJson);
            if (liveDataList != null) {
                if (rvAdapter != null) {
                    JSONArray recordData = liveDataList.getJSONArray(dateStr);
                    courses.clear();
                    if ((recordData!=null) && (recordData.size()>0)) {
                        for (int i = 0; i < recordData.size(); i++) {
                            JSONObject course = recordData.getJSONObject(i);
                            courses.add(course);
                        }
                    }
                    Log.i("DateStr" + dateStr, "有数据" + courses.size());
                    rvAdapter.stylenow = 2;
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }else {
            Log.i("DateStr" + dateStr, "无数据");
        }
    }
}
