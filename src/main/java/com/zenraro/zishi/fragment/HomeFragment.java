/*
 * Home screen fragment that checks for a stored login, wires up its views, starts a server-driven
 * image carousel and an app version check when its view is created. Each time it resumes or is
 * shown again, it fetches the user profile, ranking data and a third-party registration on worker
 * threads. Those threads post results back through the fragment's Handler. Profile data
 * round-trips through SPUtils preferences: initUserInfo writes it with setLoginInfo, then
 * initpagedatas reads it back into the statistic TextViews. An empty or changed appToken clears
 * everything and sends the user to LoginActivity. An embedded WebView shows the mall or another
 * web section chosen by two tab buttons, gets platform and user info through JavaScript after a
 * page finishes loading, and reloads on pull-to-refresh.
 */
package com.zenraro.zishi.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.dyhdyh.widget.loading.bar.LoadingBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zenraro.zishi.Adapter.ImageAdapter;
import com.zenraro.zishi.Common.CustomLoadingFactory;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.LoginActivity;
import com.zenraro.zishi.MainActivity;
import com.zenraro.zishi.R;
import com.zenraro.zishi.WebViewActivity;
import com.zenraro.zishi.WebViewNoTitleActivity;
import com.zenraro.zishi.entity.BannerData;
import com.zenraro.zishi.entity.Users;
import com.zenraro.zishi.jsinterface.JsInterface;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most view fields are null until initpage runs inside onCreateView, so the public update methods
 * called from outside only work after the view exists.
 */
public class HomeFragment extends Fragment {

    private TextView XinlvTxt;
    private TextView CalTxt;
    private Banner banner;
    private ImageAdapter imageAdapter;
    /**
     * Raw carousel JSON kept after parsing so the banner click handler can read the entry at the
     * clicked position.
     */
    private JSONArray lunboDatas;
    /**
     * Root of the inflated layout; every findViewById in this class goes through it, so it must be
     * set before initpage or initWebview run.
     */
    private View view;
    private WebView webView;
    private WebSettings webSettings;
    /**
     * Wrapper around the banner, made visible only after the carousel has been laid out and
     * started; the web tabs hide it and the rank tab shows it again.
     */
    FrameLayout bannerArea;

    TextView weekWatchTimesTxt;
    TextView totalWatchTimesTxt;
    TextView weekWatchMinutesTxt;
    TextView totalWatchMinutesTxt;
    TextView weekOrderTxt;
    TextView totalOrderTxt;
    ProgressBar weekProgress;
    ProgressBar totalProgress;
    TextView weekProgressTxt;
    TextView totalProgressTxt;
    RoundedImageView weekRankUser1;
    RoundedImageView weekRankUser2;
    RoundedImageView weekRankUser3;
    RoundedImageView totalRankUser1;
    RoundedImageView totalRankUser2;
    RoundedImageView totalRankUser3;
    FrameLayout zsphBlock;

    /**
     * Read from preferences in initpage and setJPush, then appended unencoded to the user, ranking
     * and registration request URLs.
     */
    String phoneNumber = "";
    String userHeadPicPath = "";
    String nickName = "";
    String signature = "";
    String homePic = "";
    /**
     * Gates the one-time JavaScript setup in onPageFinished so redirects or in-page loads do not
     * repeat it; refreshPage sets it back to false so the next finished load sends the setup
     * again.
     */
    private boolean finishInit = false;
    /**
     * Built when the fragment is constructed, so posted runnables run on that thread's looper;
     * every worker thread below hands its parsed response to it before touching views.
     */
    private Handler handler = new Handler();
    /**
     * Filled by checkupdate's response before it calls doUpdate, which reads it when building the
     * download dialog.
     */
    private String downurl = "";
    /**
     * Screen width in pixels, captured at the end of onCreateView and read by the banner sizing
     * runnable once the carousel response has arrived.
     */
    private int windowWidth = 0;

    private String TAG = "HomeFragment";
    /**
     * Banner items built from lunboDatas; the list is only appended to, and the ImageAdapter is
     * created over it.
     */
    private List<BannerData> bannerDataList = new ArrayList<>();

    /**
     * The order matters: the layout is inflated first because initpage looks up children of view,
     * and initpage assigns banner and bannerArea, which the carousel callback uses later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        // Runs before anything else and may finish the host activity and start the login screen;
        // the rest of the setup still runs afterwards.
        openLogin();
        initpage();
        getHomeCarousel();
        checkupdate();
        windowWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        return view;
    }


    /**
     * Compares the installed version name with the one the server reports and offers an update
     * when they differ. The request runs on a new thread, the body is collected line by line, and
     * parsing is posted to the handler. The strings are compared only for equality, so any
     * difference triggers doUpdate: installed "1.2.0" against server "1.3.0" opens the dialog, and
     * "1.2.0" against "1.2.0" does nothing.
     */
    private void checkupdate() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    URL url = new URL("http://www.app-server.example/getAppLastVersion?system=zishi");
                    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Only the read timeout is set, at 5000 ms; a stalled read throws, and the
                    // outer catch only prints the stack trace.
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    InputStream in = connection.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    // readLine drops line terminators, so a JSON body split across lines is joined
                    // into one string; JSON does not depend on those newlines.
                    while ((line = reader.readLine()) != null)
                        sb.append(line);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String datastr = sb.toString();
                                Log.i("VersionUpdateA", datastr);
                                JSONObject jObject = new JSONObject(datastr);

                                // getString and getJSONObject throw when a key is missing; the
                                // catch below swallows that, so a malformed reply simply shows no
                                // update.
                                String result = jObject.getString("result");
                                if (result.equals("SUCCESS")) {
                                    String oldversion = getAppVersionName(getContext());
                                    Log.i("versionnow", oldversion);
                                    JSONObject dd = jObject.getJSONObject("datalist");
                                    String newversion = dd.getString("version");
                                    Log.i("newversion", newversion);
                                    // Stored in the field rather than passed along, because
                                    // doUpdate reads it inside the library callback.
                                    downurl = dd.getString("downloadURL");

                                    if (!newversion.equals(oldversion)) {
                                        doUpdate();
                                    }
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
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
     * Hands the dialog and download to AllenVersionChecker. The library requests the same URL
     * again, but onRequestVersionSuccess ignores its result and builds the dialog from downurl,
     * which checkupdate saved from its own request. A failed library request is ignored, so no
     * dialog appears.
     */
    private void doUpdate() {
        Log.i("VersionUpdate", downurl);
        AllenVersionChecker.getInstance().requestVersion()
                .setRequestUrl("http://www.app-server.example/getAppLastVersion?system=zishi")
                .request(new RequestVersionListener() {
                    @Nullable
                    @Override
                    public UIData onRequestVersionSuccess(String result) {
                        return UIData.create().setDownloadUrl(downurl).setTitle("版本更新").setContent("新版本已发布，请下载安装。");
                    }

                    @Override
                    public void onRequestVersionFailure(String message) {
                    }
                })
                .executeMission(getContext());


    }


    /**
     * Returns the versionName of this app's own package. It returns an empty string when the name
     * is null or empty, or when the lookup throws, for example on a null context; the exception is
     * only logged.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    /**
     * Loads carousel entries with OkHttp and builds the banner. enqueue runs the callback on an
     * OkHttp worker thread, so parsing and adapter setup happen there. All view changes are pushed
     * to the UI thread through banner.post.
     */
    private void getHomeCarousel() {

        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://www.app-server.example/getHomeCarousel") //请求接口。如果需要传参拼接到接口后面。
                .get()//默认就是GET请求，可以不写。
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only a log line is written; the banner is not started and
                // bannerArea keeps the visibility the layout gives it.
                Log.d(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory.
                final String str = response.body().string();
                Log.d(TAG, "onResponse: " + str);

                try {
                    JSONObject jObject = new JSONObject(str);
                    String result = jObject.getString("result");

                    if (result.equals("SUCCESS")) {
                        lunboDatas = jObject.getJSONArray("datalist");
                        // An empty datalist leaves the banner unstarted and bannerArea untouched.
                        if (lunboDatas.length() > 0) {

                            // Every entry needs imgPath, linkType, typeId, carouselAddress and
                            // carouselName. A missing key throws a JSONException that ends the
                            // loop and skips the banner start, while the entries already added
                            // stay in bannerDataList.
                            for (int i = 0; i < lunboDatas.length(); i++) {
                                JSONObject jsonObject = lunboDatas.getJSONObject(i);
                                BannerData data = new BannerData();
                                data.setImgPath(jsonObject.getString("imgPath"));
                                data.setLinkType(jsonObject.getString("linkType"));
                                data.setTypeId(jsonObject.getLong("typeId"));
                                data.setCarouselAddress(jsonObject.getString("carouselAddress"));
                                data.setCarouselName(jsonObject.getString("carouselName"));
                                bannerDataList.add(data);
                            }

                            imageAdapter = new ImageAdapter(bannerDataList);
                            imageAdapter.setBannerClickListener(new ImageAdapter.BannerClickListener() {
                                // Looks up the clicked entry in lunboDatas by position and routes
                                // on linkType. "course" and "commodity" must match exactly and
                                // open a detail page built from typeId in WebViewNoTitleActivity.
                                // A linkType of "url" in any letter case opens carouselAddress
                                // with carouselName as the title in WebViewActivity. Any other
                                // type does nothing, and exceptions are silently dropped.
                                @Override
                                public void setOnClickListener(int position) {

                                    try {
                                        String linkType = lunboDatas.getJSONObject(position).getString("linkType");
                                        long typeId = lunboDatas.getJSONObject(position).getLong("typeId");
                                        String carouselName = lunboDatas.getJSONObject(position).getString("carouselName");   //轮播名称
                                        String carouselAddress = lunboDatas.getJSONObject(position).getString("carouselAddress");   //轮播地址
                                        if (linkType.equals("course")) {

                                            Intent intent = new Intent();
                                            intent.setClass(getActivity(), WebViewNoTitleActivity.class);

                                            Bundle bundle = new Bundle();
                                            bundle.putString("pageName", "课程");
                                            bundle.putString("pageUrl", "http://www.app-server.example/app/courseDetail.html?courseId=" + typeId);
                                            intent.putExtras(bundle);

                                            // Started from the host activity with request code 20,
                                            // so the result is delivered to the activity rather
                                            // than to this fragment.
                                            getActivity().startActivityForResult(intent, 20);

                                        }
                                        if (linkType.equals("commodity")) {

                                            Intent intent = new Intent();
                                            intent.setClass(getActivity(), WebViewNoTitleActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("pageName", "商品");
                                            bundle.putString("pageUrl", "http://www.app-server.example/app/productDetails.html?pk_Id=" + typeId);
                                            intent.putExtras(bundle);
                                            getActivity().startActivityForResult(intent, 20);
                                        }

                                        // Upper-casing before the comparison lets "url", "Url" and
                                        // "URL" all match, unlike the exact checks on course and
                                        // commodity above.
                                        if (linkType.toUpperCase().equals("URL")) {

                                            Intent intent = new Intent();
                                            intent.setClass(getActivity(), WebViewActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("pageName", carouselName);
                                            bundle.putString("pageUrl", carouselAddress);
                                            intent.putExtras(bundle);
                                            getActivity().startActivityForResult(intent, 20);


                                        }


                                    } catch (Exception e) {
                                    }

                                }
                            });

                            // banner.post moves the layout and start onto the UI thread, because
                            // this code is still running on OkHttp's callback thread.
                            banner.post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
                                    layoutParams.width = windowWidth;
                                    // Keeps a 192:108 (16:9) shape using integer arithmetic. For a
                                    // 1080-pixel-wide screen, 1080 * 108 = 116640, and dividing by
                                    // 192 gives 607 pixels, with the fraction truncated.
                                    layoutParams.height = windowWidth * 108 / 192;
                                    banner.setLayoutParams(layoutParams);
                                    // The lifecycle observer ties auto-play to the activity's
                                    // lifecycle; slides advance every 3000 ms with a circle
                                    // indicator.
                                    banner
                                            .addBannerLifecycleObserver(getActivity())//添加生命周期观察者
                                            .setLoopTime(3000)
                                            .setAdapter(imageAdapter)
                                            .setIndicator(new CircleIndicator(getActivity()))
                                            .start();
                                    bannerArea.setVisibility(View.VISIBLE);
                                }
                            });


                        }


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

    }


    /**
     * Looks up every view, registers the push alias, sets up pull-to-refresh and the WebView, and
     * attaches the button listeners. It needs view to be inflated already. The tab button fields
     * declared further down in the class are assigned here before openmall and openzsfz use them.
     */
    private void initpage() {
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        // Push registration happens here, before any view lookup, using the phone number just read
        // from preferences.
        setJPush();
        banner = (Banner) view.findViewById(R.id.banner);
        bannerArea = (FrameLayout) view.findViewById(R.id.bannerArea);
        XinlvTxt = (TextView) view.findViewById(R.id.XinlvTxt);
        CalTxt = (TextView) view.findViewById(R.id.CalTxt);

        zsscBtn2 = (Button) view.findViewById(R.id.zsscBtn2);
        zsfzBtn2 = (Button) view.findViewById(R.id.zsfzBtn2);

        weekWatchTimesTxt = (TextView) view.findViewById(R.id.weekWatchTimesTxt);
        totalWatchTimesTxt = (TextView) view.findViewById(R.id.totalWatchTimesTxt);
        weekWatchMinutesTxt = (TextView) view.findViewById(R.id.weekWatchMinutesTxt);
        totalWatchMinutesTxt = (TextView) view.findViewById(R.id.totalWatchMinutesTxt);
        weekOrderTxt = (TextView) view.findViewById(R.id.weekOrderTxt);
        weekProgressTxt = (TextView) view.findViewById(R.id.weekProgressTxt);
        weekProgress = (ProgressBar) view.findViewById(R.id.weekProgress);

        totalOrderTxt = (TextView) view.findViewById(R.id.totalOrderTxt);
        totalProgressTxt = (TextView) view.findViewById(R.id.totalProgressTxt);
        totalProgress = (ProgressBar) view.findViewById(R.id.totalProgress);

        totalRankUser1 = (RoundedImageView) view.findViewById(R.id.totalRankUser1);
        totalRankUser2 = (RoundedImageView) view.findViewById(R.id.totalRankUser2);
        totalRankUser3 = (RoundedImageView) view.findViewById(R.id.totalRankUser3);

        weekRankUser1 = (RoundedImageView) view.findViewById(R.id.weekRankUser1);
        weekRankUser2 = (RoundedImageView) view.findViewById(R.id.weekRankUser2);
        weekRankUser3 = (RoundedImageView) view.findViewById(R.id.weekRankUser3);
        zsphBlock = (FrameLayout) view.findViewById(R.id.zsphBlock);
        zsfzBlock = (LinearLayout) view.findViewById(R.id.zsfzBlock);
        // Parent view for the LoadingBar overlay that showLoading adds and onPageFinished removes.
        mParent = view.findViewById(R.id.loadingBox);

        // initWebview must precede initWebViewJsInterface, which only adds the bridge when webView
        // is non-null.
        initPullRefresh();

        initWebview();
        initWebViewJsInterface();
        // Appending the current time in milliseconds makes every ranking URL different, so a
        // cached copy of an earlier page is not reused.
        view.findViewById(R.id.weekRankBtn).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openpage("本周排行榜", "http://www.app-server.example/app/rankList.html?searchType=week&t=" + System.currentTimeMillis());
                    }
                }
        );

        view.findViewById(R.id.totalRankBtn).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openpage("总排行榜", "http://www.app-server.example/app/rankList.html?searchType=all&t=" + System.currentTimeMillis());
                    }
                }
        );

        // Switches back to the ranking view by showing the rank block and banner and hiding the
        // web block. It leaves the web tabs' button styling as it was, then calls the activity's
        // static showLanyaBtn.
        view.findViewById(R.id.zsphBtn2).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        zsphBlock.setVisibility(View.VISIBLE);
                        zsfzBlock.setVisibility(View.GONE);
                        bannerArea.setVisibility(View.VISIBLE);

                        MainActivity.showLanyaBtn();
                    }
                }
        );

        // Both mall buttons share openmall, and both zsfz buttons below share openzsfz, so either
        // copy of a tab behaves the same.
        view.findViewById(R.id.zsscBtn1).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openmall();
                    }
                }
        );

        view.findViewById(R.id.zsscBtn2).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openmall();
                    }
                }
        );

        view.findViewById(R.id.zsfzBtn).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openzsfz();
                    }
                }
        );
        view.findViewById(R.id.zsfzBtn2).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openzsfz();
                    }
                }
        );
    }


    /**
     * Assigned in initpage; openmall and openzsfz restyle this pair as a two-tab selector, giving
     * one the selected look and the other the normal look.
     */
    Button zsfzBtn2;
    Button zsscBtn2;
    LinearLayout zsfzBlock;

    /**
     * Shows the loading overlay, marks the mall tab selected, swaps the rank block for the web
     * block, hides the banner, then loads the mall page with a timestamp query. The overlay stays
     * until onPageFinished cancels it.
     */
    private void openmall() {
        showLoading();
        zsscBtn2.setTextColor(getResources().getColor(R.color.black));
        zsscBtn2.setBackground(getResources().getDrawable(R.drawable.btn_menu_selected));
        zsfzBtn2.setTextColor(getResources().getColor(R.color.colorPrimary));
        zsfzBtn2.setBackground(getResources().getDrawable(R.drawable.btn_menu_normal));
        zsphBlock.setVisibility(View.GONE);
        zsfzBlock.setVisibility(View.VISIBLE);
        bannerArea.setVisibility(View.GONE);
        webView.loadUrl("https://www.app-server.example/app/mall.html?t=" + System.currentTimeMillis());

    }

    /**
     * Mirror of openmall with the tab roles reversed, loading a different page into the same
     * WebView.
     */
    private void openzsfz() {
        showLoading();
        zsfzBtn2.setTextColor(getResources().getColor(R.color.black));
        zsfzBtn2.setBackground(getResources().getDrawable(R.drawable.btn_menu_selected));
        zsscBtn2.setTextColor(getResources().getColor(R.color.colorPrimary));
        zsscBtn2.setBackground(getResources().getDrawable(R.drawable.btn_menu_normal));
        zsphBlock.setVisibility(View.GONE);
        zsfzBlock.setVisibility(View.VISIBLE);
        bannerArea.setVisibility(View.GONE);
        webView.loadUrl("https://www.app-server.example/app/postureElememt.html?t=" + System.currentTimeMillis());
    }

    /**
     * Opens a page in WebViewActivity from the fragment itself with request code 20. The banner
     * clicks start it from the activity instead, so the two routes deliver their results to
     * different places.
     */
    private void openpage(String pageName, String pageUrl) {
        Intent intent = new Intent();
        intent.setClass(getContext(), WebViewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("pageName", pageName);
        bundle.putString("pageUrl", pageUrl);
        intent.putExtras(bundle);

        startActivityForResult(intent, 20);
    }

    /**
     * Short toast centred on screen, with no offset.
     */
    private void alert(String text) {
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Binds this device to push messages for the stored phone number, using it as the alias and
     * adding the fixed tag "zishiuser". Nothing is registered when the preference is null. 1000
     * and 1001 are the sequence numbers JPush returns in its callbacks to tell the two operations
     * apart.
     */
    private void setJPush() {
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        if (phoneNumber != null) {
            Log.i("JPushBind:", phoneNumber);
            JPushInterface.setAlias(getContext(), 1000, phoneNumber);

            Set<String> tagAliasBeanList = new HashSet<>();
            tagAliasBeanList.add("zishiuser");
            JPushInterface.addTags(getContext(), 1001, tagAliasBeanList);
        }


    }


    /**
     * Entry point for other classes to update the heart-rate text; calls made before initpage has
     * found the TextView are dropped.
     */
    public void setXinlv(String xinlv) {
        if (XinlvTxt != null) {
            //XinlvTxt 为用于显示心率的TextView
            XinlvTxt.setText(xinlv);
        }

    }

    /**
     * Fragments switched with show and hide get no onResume, so the same four refreshes as
     * onResume run here whenever the fragment becomes visible again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 隐藏fragment时不调用
        if (!hidden) {
            Log.i("onHiddenChanged", "true");

            initUserInfo();
            initpagedatas();
            initUserRank();
            regVHallUser();
        }
    }

    /**
     * The profile, cached statistics, ranking and registration calls are independent. Three of
     * them run on their own threads, so their responses can arrive in any order.
     */
    @Override
    public void onResume() {
        super.onResume();

        initUserInfo();
        initpagedatas();
        initUserRank();
        regVHallUser();
    }

    /**
     * Copies cached profile values from preferences into the views. The counters fall back to 0
     * when absent and are shown through toString. Calorie is formatted with the pattern "###0.0",
     * which always shows one decimal: 0 becomes "0.0" and 1234.56 becomes "1234.6". initUserInfo
     * calls this again after storing a fresh profile, so the screen follows the server without
     * waiting for the next resume.
     */
    private void initpagedatas() {
        userHeadPicPath = SPUtils.getAsString(getContext(), "userHeadPic");
        nickName = SPUtils.getAsString(getContext(), "nickName");
        signature = SPUtils.getAsString(getContext(), "signature");
        homePic = SPUtils.getAsString(getContext(), "homePic");
        String weekWatchTimes = SPUtils.get(getContext(), "weekWatchTimes", 0).toString();
        String totalWatchTimes = SPUtils.get(getContext(), "totalWatchTimes", 0).toString();
        String weekWatchMinutes = SPUtils.get(getContext(), "weekWatchMinutes", 0).toString();
        String totalWatchMinutes = SPUtils.get(getContext(), "totalWatchMinutes", 0).toString();
        float calorie = 0;
        if (SPUtils.get(getContext(), "calorie", 0.0f) != null) {
            calorie = (float) SPUtils.get(getContext(), "calorie", 0.0f);
        }

        DecimalFormat df = new DecimalFormat("###0.0");
        String tmpcal = df.format(calorie);

        CalTxt.setText(tmpcal);
        if (weekWatchTimes != null) weekWatchTimesTxt.setText(weekWatchTimes);
        if (totalWatchTimes != null) totalWatchTimesTxt.setText(totalWatchTimes);
        if (weekWatchMinutes != null) weekWatchMinutesTxt.setText(weekWatchMinutes);
        if (totalWatchMinutes != null) totalWatchMinutesTxt.setText(totalWatchMinutes);
    }

    /**
     * Registers the current phone number as a user with an external live-video service and only
     * logs the outcome. A "msg" of "success" is logged as success. Any other value, a missing msg
     * or a parse error is logged as failure. No view or stored preference is changed.
     */
    public void regVHallUser() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // phoneNumber is concatenated unencoded into the query as third_user_id; when
                    // it is null the string "null" is sent.
                    String url = "http://e.vhall.com/api/vhallapi/v2/user/register?third_user_id=" + phoneNumber + "&pass=YOUR_USER_PASS&auth_type=1&account=YOUR_VHALL_ACCOUNT" + "&password=YOUR_VHALL_PASSWORD";
                    URL path = new URL(url);
                    final HttpURLConnection connection = (HttpURLConnection) path.openConnection();
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    InputStream in = connection.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    while ((line = reader.readLine()) != null)
                        sb.append(line);


//           在主线程执行UI操作必须使用handler
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {


                                String json = sb.toString();

                                Log.i("regVHallUser: ", json);
                                com.alibaba.fastjson.JSONObject obj = JSON.parseObject(json);

                                String msg = obj.getString("msg");

                                // A reply without "msg" gives null here, and the resulting
                                // exception is caught below and logged as a registration failure.
                                if (msg.equals("success")) {
                                    Log.e("regVHallUser", "注册微吼成功" + phoneNumber);

                                } else {
                                    Log.e("regVHallUser", "注册微吼失败" + phoneNumber);
                                }


                            } catch (Exception e) {
                                Log.e("regVHallUser", "注册微吼失败" + phoneNumber);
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
     * Fetches the profile for phoneNumber and, on "SUCCESS", copies the datalist fields into a
     * Users object, stores them with setLoginInfo and redraws the statistics with initpagedatas.
     * It then checks the session token. "UserNotExist" logs the user out. Any other result is
     * ignored, and a network error only prints a stack trace.
     */
    public void initUserInfo() {

        //    设置参数用get
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://www.app-server.example/getUserByPhoneNumber?phoneNumber=" + phoneNumber;
                    URL path = new URL(url);
                    final HttpURLConnection connection = (HttpURLConnection) path.openConnection();
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    InputStream in = connection.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    while ((line = reader.readLine()) != null)
                        sb.append(line);


                    //在主线程执行UI操作必须使用handler
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String json = sb.toString();
                                Log.i("zhibodatas: ", json);
                                com.alibaba.fastjson.JSONObject obj = JSON.parseObject(json);
                                String result = obj.getString("result");

                                if (result.equals("SUCCESS")) {
                                    com.alibaba.fastjson.JSONObject userinfo = obj.getJSONObject("datalist");
                                    Users users = new Users();
                                    users.setUserName(userinfo.getString("userName"));
                                    users.setUserType(userinfo.getString("userType"));
                                    users.setPhoneNumber(userinfo.getString("phoneNumber"));
                                    users.setWeixinOpenId(userinfo.getString("weixinOpenId"));
                                    users.setNickName(userinfo.getString("nickName"));
                                    users.setSignature(userinfo.getString("signature"));
                                    users.setUserHeadPic(userinfo.getString("userHeadPic"));
                                    users.setSex(userinfo.getString("sex"));
                                    users.setBirthDate(userinfo.getString("birthDate"));
                                    users.setHeight(userinfo.getInteger("height"));
                                    users.setWeight(userinfo.getInteger("weight"));
                                    users.setCity(userinfo.getString("city"));
                                    users.setWeekWatchTimes(userinfo.getInteger("weekWatchTimes"));
                                    users.setTotalWatchTimes(userinfo.getInteger("totalWatchTimes"));
                                    users.setWeekWatchMinutes(userinfo.getInteger("weekWatchMinutes"));
                                    users.setTotalWatchMinutes(userinfo.getInteger("totalWatchMinutes"));
                                    // Turning both brackets into commas wraps every id, including
                                    // the first and last, in commas: "[3,15]" becomes ",3,15,". A
                                    // missing userGroupIds throws here, and the catch below then
                                    // skips storing anything.
                                    users.setUserGroupIds(userinfo.getString("userGroupIds").replace("[", "," ).replace("]", "," ));
                                    users.setVipDueTime(userinfo.getString("vipDueTime"));
                                    users.setIsVip(userinfo.getInteger("isVip"));
                                    users.setPoints(userinfo.getInteger("points"));
                                    users.setZsCoinNum(userinfo.getInteger("zsCoinNum"));

                                    users.setCalorie(userinfo.getFloat("calorie"));
                                    users.setHomePic(userinfo.getString("homePic"));
                                    users.setPercenPic(userinfo.getString("percenPic"));

                                    // The profile is stored before the token check, so a rejected
                                    // session briefly writes fresh data that setLoginInfo(null)
                                    // then clears.
                                    setLoginInfo(users);
                                    initpagedatas();

                                    // setLoginInfo writes no appToken key, so this comparison is
                                    // against the token already in preferences. A missing or empty
                                    // server token, or any mismatch, clears all preferences and
                                    // reopens login.
                                    String appTokenNew = userinfo.getString("appToken");
                                    String appTokenOld = SPUtils.getAsString(getContext(), "appToken");
                                    if (appTokenNew == null) {
                                        appTokenNew = "";
                                    }

                                    if (appTokenNew.equals("") || !appTokenNew.equals(appTokenOld)) {
                                        setLoginInfo(null);
                                        openLogin();
                                    }
                                } else if (result.equals("UserNotExist")) {
                                    setLoginInfo(null);
                                    openLogin();

                                }


                            } catch (Exception e) {
                                Log.e("initUserInfo", "用户数据获取失败");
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
     * Passing null wipes all preferences, which is how the logout paths work. Otherwise each Users
     * field is written under its own key. birthDate is cut to the date part, so "1990-05-01
     * 08:00:00" is stored as "1990-05-01". A value that does not parse, or a null one, is stored
     * unchanged because both exceptions are caught.
     */
    private void setLoginInfo(Users users) {
        if (users == null) {
            SPUtils.clear(getContext());
        } else {
            Log.i("setLoginInfo", users.getPhoneNumber());
            SPUtils.put(getContext(), "status", users.getStatus());
            SPUtils.put(getContext(), "userName", users.getUserName());
            SPUtils.put(getContext(), "nickName", users.getNickName());
            SPUtils.put(getContext(), "phoneNumber", users.getPhoneNumber());
            SPUtils.put(getContext(), "userHeadPic", users.getUserHeadPic());
            SPUtils.put(getContext(), "sex", users.getSex());
            SPUtils.put(getContext(), "signature", users.getSignature());
            SPUtils.put(getContext(), "homePic", users.getHomePic());

            SPUtils.put(getContext(), "percenPic", users.getPercenPic());
            SPUtils.put(getContext(), "userType", users.getUserType());
            SPUtils.put(getContext(), "calorie", users.getCalorie());

            String bd = users.getBirthDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = sdf.parse(bd);
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                bd = sdf2.format(date);
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();

            }
            SPUtils.put(getContext(), "birthDate", bd);

            SPUtils.put(getContext(), "height", users.getHeight());
            SPUtils.put(getContext(), "weight", users.getWeight());
            SPUtils.put(getContext(), "city", users.getCity());
            SPUtils.put(getContext(), "weixinOpenId", users.getWeixinOpenId());
            SPUtils.put(getContext(), "weekWatchTimes", users.getWeekWatchTimes());
            SPUtils.put(getContext(), "totalWatchTimes", users.getTotalWatchTimes());
            SPUtils.put(getContext(), "weekWatchMinutes", users.getWeekWatchMinutes());
            SPUtils.put(getContext(), "totalWatchMinutes", users.getTotalWatchMinutes());
            SPUtils.put(getContext(), "userGroupIds", users.getUserGroupIds());
            Log.i("vipDueTime Home", "" + users.getVipDueTime());
            SPUtils.put(getContext(), "vipDueTime", users.getVipDueTime());
            SPUtils.put(getContext(), "isVip", users.getIsVip());
            SPUtils.put(getContext(), "points", users.getPoints());
            SPUtils.put(getContext(), "zsCoinNum", users.getZsCoinNum());
        }
    }


    /**
     * Treats the user as logged out when the cached userName is null or the cached head picture is
     * null or empty. A user with a name but no picture is also sent to the login screen.
     */
    private void openLogin() {


        String userName = SPUtils.getAsString(getContext(), "userName");
        String userHeadPic = SPUtils.getAsString(getContext(), "userHeadPic");

        if (userName == null) {

            doOpenLogin();

        } else {

            if (userHeadPic == null || userHeadPic.equals("")) {

                doOpenLogin();

            }
        }

    }

    /**
     * Ends the host activity first, so leaving the login screen does not return to it. Then it
     * starts LoginActivity with request code 10, the title extra "登录" and an empty pageUrl.
     */
    private void doOpenLogin() {
//APP打开登录界面
        getActivity().finish();
        Intent intent = new Intent();
        intent.setClass(getActivity(), LoginActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("pageName", "登录");
        bundle.putString("pageUrl", "");
        intent.putExtras(bundle);
        startActivityForResult(intent, 10);
    }


    /**
     * Fetches the week and all-time ranks plus the top three of each list, then draws the progress
     * bars and avatars on the handler thread. "UserNotExist" clears preferences and reopens login,
     * as initUserInfo does.
     */
    public void initUserRank() {

        //    设置参数用get
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://www.app-server.example/userRankingHome?phoneNumber=" + phoneNumber;

                    URL path = new URL(url);
                    final HttpURLConnection connection = (HttpURLConnection) path.openConnection();
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    InputStream in = connection.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    while ((line = reader.readLine()) != null)
                        sb.append(line);


//           在主线程执行UI操作必须使用handler
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String json = sb.toString();
                                Log.i("userRankingHome: ", json);
                                com.alibaba.fastjson.JSONObject obj = JSON.parseObject(json);
                                String result = obj.getString("result");

                                if (result.equals("SUCCESS")) {
                                    com.alibaba.fastjson.JSONObject userinfo = obj.getJSONObject("datalist");

                                    com.alibaba.fastjson.JSONArray weekRankTop3 = userinfo.getJSONArray("weekRankTop3");
                                    com.alibaba.fastjson.JSONArray totalRankTop3 = userinfo.getJSONArray("totalRankTop3");
                                    com.alibaba.fastjson.JSONObject userWeekRank = userinfo.getJSONObject("userWeekRank");
                                    com.alibaba.fastjson.JSONObject userTotalRank = userinfo.getJSONObject("userTotalRank");


                                    if (userWeekRank != null) {


                                        int allcount = userWeekRank.getInteger("allnum");
                                        int rowcount = userWeekRank.getInteger("rownum");
                                        weekOrderTxt.setText("本周排名(" + rowcount + ")");
                                        // Share of users ranked below this user, using integer
                                        // division. With allnum 200 and rownum 30: 30 * 100 / 200
                                        // = 15, so 85 is shown. With allnum 500 and rownum 3, 300
                                        // / 500 truncates to 0 and gives 100, which the next check
                                        // lowers to 99.
                                        int weekper = 100 - (rowcount * 100 / allcount);
                                        if(weekper == 100){
                                            weekper = 99;
                                        }
                                        weekProgress.setProgress(weekper);
                                        // First place gets the fixed "beat all users" text
                                        // regardless of the computed percentage. With allnum 1 the
                                        // percentage is 0, yet the text still says all users were
                                        // beaten.
                                        if(rowcount==1){
                                            weekProgressTxt.setText("击败所有用户");
                                        }else{
                                            weekProgressTxt.setText("击败了" + weekper + "%的用户");
                                        }
                                    }
                                    if (userTotalRank != null) {
                                        int allcount = userTotalRank.getInteger("allnum");
                                        int rowcount = userTotalRank.getInteger("rownum");
                                        totalOrderTxt.setText("总排名(" + rowcount + ")");
                                        // Same calculation and 99 cap as the weekly rank, applied
                                        // to the all-time numbers.
                                        int totalper = 100 - (rowcount * 100 / allcount);
                                        if(totalper == 100){
                                            totalper = 99;
                                        }
                                        totalProgress.setProgress(totalper);
                                        totalProgressTxt.setText("击败了" + totalper + "%的用户");
                                        // Rank 1 gets the fixed all-users text, overwriting the
                                        // percentage text set just before.
                                        if(rowcount==1){
                                            totalProgressTxt.setText("击败所有用户");
                                        }else{
                                            totalProgressTxt.setText("击败了" + totalper + "%的用户");
                                        }
                                    }

                                    Log.i("userHeadPicX", "1");
                                    // Loads up to three weekly avatars in list order into the
                                    // matching image views. A list shorter than three leaves the
                                    // remaining images unchanged. An empty head picture string is
                                    // skipped, so that slot keeps whatever image it showed before.
                                    if (weekRankTop3.size() > 0) {
                                        com.alibaba.fastjson.JSONObject user = weekRankTop3.getJSONObject(0);
                                        Log.i("userHeadPicX", user.getString("userHeadPic"));
                                        String userHeadPic = user.getString("userHeadPic");
                                        if (!userHeadPic.isEmpty()) Picasso.with(getContext()).load(userHeadPic).into(weekRankUser1);
                                    }
                                    if (weekRankTop3.size() > 1) {
                                        com.alibaba.fastjson.JSONObject user = weekRankTop3.getJSONObject(1);
                                        Log.i("userHeadPicX", user.getString("userHeadPic"));
                                        String userHeadPic = user.getString("userHeadPic");
                                        if (!userHeadPic.isEmpty())Picasso.with(getContext()).load(userHeadPic).into(weekRankUser2);
                                    }
                                    if (weekRankTop3.size() > 2) {
                                        com.alibaba.fastjson.JSONObject user = weekRankTop3.getJSONObject(2);
                                        Log.i("userHeadPicX", user.getString("userHeadPic"));
                                        String userHeadPic = user.getString("userHeadPic");
                                        if (!userHeadPic.isEmpty()) Picasso.with(getContext()).load(userHeadPic).into(weekRankUser3);
                                    }
                                    // Same pattern for the all-time top three, without the log
                                    // lines.
                                    if (totalRankTop3.size() > 0) {
                                        com.alibaba.fastjson.JSONObject user = totalRankTop3.getJSONObject(0);
                                              String userHeadPic = user.getString("userHeadPic");
                                        if (!userHeadPic.isEmpty()) Picasso.with(getContext()).load(userHeadPic).into(totalRankUser1);

                                    }
                                    if (totalRankTop3.size() > 1) {
                                        com.alibaba.fastjson.JSONObject user = totalRankTop3.getJSONObject(1);
                                               String userHeadPic = user.getString("userHeadPic");
                                        if (!userHeadPic.isEmpty()) Picasso.with(getContext()).load(userHeadPic).into(totalRankUser2);
                                    }
                                    if (totalRankTop3.size() > 2) {
                                        com.alibaba.fastjson.JSONObject user = totalRankTop3.getJSONObject(2);
                                               String userHeadPic = user.getString("userHeadPic");
                                        if (!userHeadPic.isEmpty()) Picasso.with(getContext()).load(userHeadPic).into(totalRankUser3);
                                    }




                                } else if (result.equals("UserNotExist")) {
                                    setLoginInfo(null);
                                    openLogin();

                                }


                            } catch (Exception e) {
                                Log.e("initUserInfo", "用户数据获取失败");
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
     * Assigned in initpage from the loadingBox view; showLoading and onPageFinished both rely on
     * it.
     */
    private View mParent;

    /**
     * Adds the overlay built by CustomLoadingFactory over mParent. Only onPageFinished removes it,
     * so every call should be followed by a page load.
     */
    public void showLoading() {
        CustomLoadingFactory factory = new CustomLoadingFactory();
        LoadingBar.make(mParent, factory).show();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    public static String escapeJsString(String s) {
        // A null input comes back as null, and string concatenation in the callers then puts the
        // text null inside the quotes.
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again: it's becomes it\'s, and a real newline becomes the two characters \n.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Sets up the WebView with JavaScript, DOM storage, file access and app cache, installs the
     * page client and loads the default page. Every finished load cancels the loading overlay, but
     * the JavaScript setup runs only while finishInit is false.
     */
    private void initWebview() {
        webView = (WebView) view.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.rgb(0, 0, 0));
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {

                LoadingBar.cancel(mParent);
                // Later loads, such as the tab pages, skip the setup until refreshPage resets the
                // flag.
                if (finishInit) return;
                finishInit = true;
                // InitPlatform must exist in the loaded page. It is sent before InitUserInfo, and
                // the user info is only sent when the activity reports a login.
                webView.loadUrl("javascript:InitPlatform('android')");
                if (MainActivity.isLogin()) {
                    String userInfo = MainActivity.getUserInfo();
                    webView.loadUrl("javascript:InitUserInfo('" + escapeJsString(userInfo) + "')");
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 本站页面在此打开, 其他网站交给系统浏览器
                if ("www.app-server.example".equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

        });
        // The timestamp query makes the first URL unique on each setup.
        webView.loadUrl("https://www.app-server.example/app/defaultWebPage.html?t=" + System.currentTimeMillis());
    }

    /**
     * Exposes a JsInterface built from this WebView, the activity and the context to page scripts
     * as window.AndroidWebView; nothing is added when the WebView was not found.
     */
    private void initWebViewJsInterface() {
        if (webView != null) {
            webView.addJavascriptInterface(new JsInterface(webView, getActivity(), getContext()), "AndroidWebView");
        }
    }

    /**
     * Pushes the current user info into the open page at once, then reloads it. finishInit is
     * cleared first so onPageFinished after the reload runs InitPlatform and InitUserInfo again.
     */
    public void refreshPage() {
        Log.i("refreshPage: ", "   webView " + webView);
        if (webView != null) {
            finishInit = false;
            if (MainActivity.isLogin()) {
                String userInfo = MainActivity.getUserInfo();
                webView.loadUrl("javascript:InitUserInfo('" + escapeJsString(userInfo) + "')");
            }
            webView.reload();
        }
    }

    /**
     * Pull-down calls refreshPage and ends the spinner at once rather than when the reload
     * finishes; load-more is switched off, so only pull-down refresh is available.
     */
    private void initPullRefresh() {
        //获取刷新布局
        SmartRefreshLayout smartRefreshLayout = view.findViewById(R.id.srl_fresh);

        //设置监听
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            //下拉刷新
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refreshPage();
                refreshLayout.finishRefresh();
            }
        });
        //关闭上拉加载
        smartRefreshLayout.setEnableLoadMore(false);

    }


}
