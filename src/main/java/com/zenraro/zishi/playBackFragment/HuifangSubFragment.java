/*
 * Shows a two-column, paged grid of courses of one course type, fetched from the server and sorted
 * by default, hot or difficulty order. createView only inflates the layout; lazyLoad looks up the
 * views, wires the listeners and requests the first page. initDatas builds its request from the
 * shared fields pageIndex, pageSize, condition and courseTypeId, reads the reply on a new thread
 * and posts it to the Handler. When pageIndex is 1 the reply replaces the contents of courses;
 * otherwise it is appended, and then the adapter that shares that array is notified.
 * Pull-to-refresh and the sort buttons reset pageIndex to 1, load-more increments it, and tapping
 * an item opens its detail page.
 */
package com.zenraro.zishi.playBackFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenraro.zishi.Adapter.HuifangAdapter;
import com.zenraro.zishi.R;
import com.zenraro.zishi.WatchActivity;
import com.zenraro.zishi.WebViewNoTitleActivity;
import com.zenraro.zishi.fragment.BaseFragment;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HuifangSubFragment extends BaseFragment {
    private Runnable runnable;
    private Handler handler=new Handler();
    private View view;

    /**
     * This same JSONArray instance is given to HuifangAdapter, so the grid shows whatever is in it
     * after notifyDataSetChanged. It must therefore be changed in place and never replaced with a
     * new array.
     */
    private JSONArray courses=new JSONArray();
    /**
     * Read each time a request URL is built, so a value set through setCourseTypeId before
     * lazyLoad runs applies to the first page; until then it is 0.
     */
    private long courseTypeId=0;
    /**
     * Page number starting at 1. A reply handled while it is 1 replaces the list, and any higher
     * value appends to it.
     */
    private int pageIndex=1;
    private int pageSize=20;
    /**
     * Sort key sent as the condition parameter; setOrder sets it to "default", "hot" or
     * "difficulty".
     */
    private String condition="default";

    RefreshLayout mRefreshLayout;
    RecyclerView rv;
    HuifangAdapter rvAdapter;
    TextView defaltOrderBtn;
    TextView hotOrderBtn;
    TextView hardOrderBtn;
    ProgressBar loading;
    String TAG="HUIFANGSUB";

    public void setCourseTypeId(long courseTypeId) {
        this.courseTypeId = courseTypeId;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.e(TAG,"onAttach");
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e(TAG,"createView");
        view = inflater.inflate(R.layout.fragment_huifangsub, container, false);
        return view;
    }

    @Override
    protected void lazyLoad() {
        Log.e(TAG,"lazyLoad");
        initpage();
        initDatas();
    }

    private void initpage() {
        rv=this.view.findViewById(R.id.rv);
        rv.setNestedScrollingEnabled(false);
        // Keeps up to 200 off-screen item views cached, so scrolling back can reuse them without
        // rebinding.
        rv.setItemViewCacheSize(200);
        rvAdapter=new HuifangAdapter(courses,getContext());
        // Stable ids let RecyclerView keep item views matched across notifyDataSetChanged; this
        // depends on the adapter's getItemId.
        rvAdapter.setHasStableIds(true);
        rv.setAdapter(rvAdapter);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));
        loading=this.view.findViewById(R.id.loading);
        defaltOrderBtn=this.view.findViewById(R.id.defaltOrderBtn);
        hotOrderBtn=this.view.findViewById(R.id.hotOrderBtn);
        hardOrderBtn=this.view.findViewById(R.id.hardOrderBtn);
        mRefreshLayout=(RefreshLayout)this. view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Reloads from the first page, so the reply clears the old rows before adding new
                // ones.
                pageIndex=1;
                initDatas();
                // Called right after the request starts rather than when data arrives, so the pull
                // indicator closes at once and the loading ProgressBar covers the wait.
                mRefreshLayout.finishRefresh(true);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Each pull asks for the next page; after two pulls pageIndex goes from 1 to 3,
                // and each reply is appended to courses.
                pageIndex+=1;
                initDatas();
                mRefreshLayout.finishLoadMore(true);
            }
        });
        this.view.findViewById(R.id.defaltOrderBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrder("default");
            }
        });

        this.view.findViewById(R.id.hotOrderBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrder("hot");
            }
        });

        this.view.findViewById(R.id.hardOrderBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrder("difficulty");
            }
        });

        rvAdapter.setMyClickListener(new HuifangAdapter.MyClickListener() {
            @Override
            public void setOnClickListener(int position) {

                // The position indexes courses directly, which matches the grid because the
                // adapter was built on the same array.
                JSONObject jsonObject=courses.getJSONObject(position);
                // The current time in milliseconds is added as t, so each opening builds a
                // different URL for the same course.
                openWebViewNotitle(jsonObject.getString("courseName"),"http://www.training-app.example/app/courseDetail.html?courseId="+jsonObject.getString("courseId")+"&t="+System.currentTimeMillis());
            }

            @Override
            public void setOnLongClickListener(int position) {

            }


        });
    }


    //打开无标题栏的页面
    private  void openWebViewNotitle(String pageName,String url){
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewNoTitleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pageName", pageName);
        bundle.putString("pageUrl", url);
        intent.putExtras(bundle);
        // Started from the host activity with request code 20, so the result is delivered to the
        // activity's onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(intent,20);
    }

    /**
     * Sets all three sort buttons to white so that setOrder can then highlight only the selected
     * one.
     */
    private void resetOrderBtns() {
        defaltOrderBtn.setTextColor(getResources().getColor(R.color.white));
        hotOrderBtn.setTextColor(getResources().getColor(R.color.white));
        hardOrderBtn.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Highlights the matching button, stores the key and reloads from page 1. A key matching none
     * of the three leaves every button white but is still sent.
     */
    private void setOrder(String condition) {
        resetOrderBtns();
        if (condition.equals("default")) {
            defaltOrderBtn.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        if (condition.equals("hot")) {
            hotOrderBtn.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        if (condition.equals("difficulty")) {
            hardOrderBtn.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        this.condition = condition;
        pageIndex = 1;
        initDatas();
    }

    public void openWatchLive(long id) {
        Intent intent = new Intent(getContext(), WatchActivity.class);
        // Type 1 is the value WatchActivity receives from this method, while openWatchPlayback
        // sends 2.
        intent.putExtra("type", 1);
        startActivity(intent);
    }
    public void openWatchPlayback(long id) {
        Intent intent = new Intent(getContext(), WatchActivity.class);
        intent.putExtra("type", 2);
        startActivity(intent);
    }

    private void initDatas(){
        // Shown before the request starts and hidden only in the posted callback once a reply
        // arrives; if the request throws, it stays visible.
        loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The fields are read when the background thread runs. For example, page 2 of
                    // the "hot" order for course type 0 sends
                    // pageIndex=2&pageSize=20&condition=hot&courseTypeId=0.
                    String ComUrl="http://www.training-app.example/getCourseListByCondition?pageIndex="+pageIndex+"&pageSize="+pageSize+"&condition="+condition+"&courseTypeId="+courseTypeId;
                    Log.i("HuifangData",ComUrl);
                    URL url= new URL(ComUrl);
                    //通过url打开http连接
                    HttpURLConnection conn=(HttpURLConnection) url.openConnection();
                    //设置http连接属性
                    conn.setReadTimeout(5000);// 设置超时间为5秒
                    conn.setRequestMethod("GET");//设置请求方法
                    //接受响应的输入流
                    final StringBuffer sb=new StringBuffer();
                    BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                    String str;
                    while ((str = bufferedReader.readLine()) != null) {
                        sb.append(str);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject obj = JSON.parseObject(sb.toString());
                                loading.setVisibility(View.INVISIBLE);

                                // Only a "SUCCESS" reply changes the list; any other result just
                                // hides the spinner, and a missing result falls into the catch.
                                if (obj.getString("result").equals("SUCCESS")) {
                                    JSONArray datalist = obj.getJSONArray("datalist");
                                    Log.i("HuifangData", datalist.toJSONString() + "");
                                    // pageIndex is checked when the reply is handled, not when the
                                    // request was sent. After a refresh sets it to 1, the old rows
                                    // are cleared and the page-1 rows added.
                                    if (pageIndex == 1) {
                                        courses.clear();
                                    }
                                    for (int i = 0; i < datalist.size(); i++) {
                                        courses.add(datalist.get(i));
                                    }
                                    // Rebinds the whole grid, because rows may have been both
                                    // cleared and added in this callback.
                                    rvAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Log.e("GetHuifangDatas","回放数据获取失败");
                                e.printStackTrace();
                            }
                        }
                    });

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void initView(View view) {

    }

    @Override
    protected void initListener() {

    }


}
