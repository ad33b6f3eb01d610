/*
 * Builds a workout summary card from values stored in SPUtils (course id, calories, watch time and
 * profile fields), then shares a snapshot of it as an image through the WeChat open SDK, either to
 * a chat session or to the timeline. initpage fills in the profile views, today's date, the capped
 * minutes and the formatted calories, and loads the background with Picasso. It then calls
 * initCourseInfo, which fetches the course name on a worker thread and posts the reply to the main
 * thread through handler. The share buttons draw areaForShare as it is at tap time, so a course
 * name or image that has not arrived yet is missing from the shared picture.
 */
package com.zenraro.zishi.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;

public class ShareForWebViewActivity extends AppCompatActivity {

    /**
     * Sent to the server by initCourseInfo to pick the course whose name becomes the subtitle.
     */
    String courseId = "";
    float calorie = 0;
    long watchTime = 0;

    String phoneNumber = "";

    String userHeadPic = "";
    String nickName = "";
    String bgImgPath = "";

    FrameLayout pageSub;
    FrameLayout areaForShare;
    ImageView areaForShareImage;
    ImageView qrCodeImg;
    ImageView headPicImg;
    TextView nickName_tv;
    ImageView percenPicImg;

    TextView riqiTxt;
    TextView shareSubTitle;
    TextView line3Txt1;
    TextView line3Txt2;

    IWXAPI api;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shareforwebview);
        initpage();
    }

    private void initpage(){
        courseId = SPUtils.getAsString(this, "courseId");
        // When nothing is stored under courseCalorie, 1 is passed as the default. The cast means
        // SPUtils.get must return a Float here, or a ClassCastException follows.
        calorie = (float) SPUtils.get(this, "courseCalorie", Float.parseFloat("1"));
        // The default here is 0L, and the value must come back as a Long; further down it is
        // treated as seconds.
        watchTime = (long) SPUtils.get(this, "watchTime", 0l);

        phoneNumber = SPUtils.getAsString(this, "phoneNumber");
        userHeadPic = SPUtils.getAsString(this, "userHeadPic");
        nickName = SPUtils.getAsString(this, "nickName");
        String percenPic = SPUtils.getAsString(this, "percenPic");
        // The parsed value is not used further
        if(SPUtils.getAsString(this, "sex")!=null){
            Integer.parseInt(SPUtils.getAsString(this, "sex"));
        }
        bgImgPath = "http://www.fitness-app.example/app//images/shareimg.png";

        pageSub = (FrameLayout) findViewById(R.id.pageSub);
        areaForShare = (FrameLayout) findViewById(R.id.areaForShare);
        areaForShareImage = (ImageView) findViewById(R.id.areaForShareImage);
        qrCodeImg = (ImageView) findViewById(R.id.qrCodeImg);

        headPicImg = (ImageView) findViewById(R.id.headPicImg);
        if(userHeadPic==null || userHeadPic.equals("")){
            userHeadPic = "http://www.fitness-app.example/app//images/courseImg_df.png";
        }
        Picasso.with(this).load(userHeadPic).into(headPicImg);


        nickName_tv = (TextView) findViewById(R.id.nickName_tv);

        if(nickName==null || nickName.equals("")){
            nickName = "";
        }
        nickName_tv.setText(nickName);

        percenPicImg = (ImageView) findViewById(R.id.percenPicImg);
        if(percenPic==null || percenPic.equals("")){
            percenPicImg.setVisibility(View.GONE);
        } else {
            Picasso.with(this).load(percenPic).into(percenPicImg);
            percenPicImg.setVisibility(View.VISIBLE);
        }

        riqiTxt = (TextView) findViewById(R.id.riqiTxt);
        // Shows the current month, day and weekday in Chinese.
        riqiTxt.setText(getFormatDate());

        shareSubTitle = (TextView) findViewById(R.id.shareSubTitle);

        line3Txt1 = (TextView) findViewById(R.id.line3Txt1);
        line3Txt2 = (TextView) findViewById(R.id.line3Txt2);

        // Integer division gives whole minutes rounded down, then the value is capped at 45: 150 s
        // gives 2 min, and 3600 s gives 60, which becomes 45.
        long time = watchTime / 60;
        if(time > 45){
            time = 45;
        }
        line3Txt1.setText("运动： " + time + "min");

        // The pattern keeps at least one integer digit and exactly one decimal place, so 12.34
        // prints as 12.3 and 0.5 as 0.5.
        DecimalFormat df = new DecimalFormat("###0.0");
        String calorie_str = df.format(calorie);

        line3Txt2.setText("消耗： " + calorie_str + "cal");
        // Zero calories hides the line instead of showing 0.0cal; a missing value defaults to 1
        // and stays visible.
        if(calorie == 0){
            line3Txt2.setVisibility(View.GONE);
        }

        // The timestamp makes each opening a new URL, so a cached background is not reused.
        bgImgPath = "http://www.fitness-app.example/upload/shareImg.jpg?t=" + System.currentTimeMillis();
        setShareBg();

        initCourseInfo();

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        findViewById(R.id.shareToWeixinBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap shareImg = viewConversionBitmap(areaForShare);
                share(0, shareImg);
            }
        });

        findViewById(R.id.shareToPyqBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap shareImg = viewConversionBitmap(areaForShare);
                share(1, shareImg);
            }
        });
    }

    /**
     * Fetches the course's base info on a worker thread and posts the parsed reply to the main
     * thread via handler. Network failures only print a stack trace, while parse failures,
     * including a reply without datalist, show a toast. On SUCCESS or UserExist the subtitle
     * becomes the course name plus " 课程"; a null courseName is concatenated as "null 课程". Any
     * other result leaves the subtitle untouched.
     */
    private void initCourseInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "http://www.fitness-app.example/getCourseBaseInfoByCourseId?courseId=" + courseId;
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    StringBuffer sb = new StringBuffer();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String str = sb.toString();
                                Log.i("courseName: ", str);
                                JSONObject json = JSON.parseObject(str);
                                String result = json.getString("result");
                                if ("SUCCESS".equals(result) || "UserExist".equals(result)) {
                                    JSONObject datalist = json.getJSONObject("datalist");
                                    String courseName = datalist.getString("courseName");
                                    shareSubTitle.setText(courseName +  " 课程");
                                }
                            } catch (Exception e) {
                                alert("获取课程信息失败");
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
     * Calendar.MONTH is zero-based, hence the +1, so a MONTH of 0 prints as 1月. DAY_OF_WEEK runs
     * from 1 for Sunday to 7 for Saturday, and each value is mapped to its Chinese weekday name
     * after the day number.
     */
    private String getFormatDate(){
        Calendar cal = Calendar.getInstance();
        String str = (cal.get(Calendar.MONTH)+1) + "月" + cal.get(Calendar.DATE) + "日 ";
        int i = cal.get(Calendar.DAY_OF_WEEK);
        switch (i)
        {
            case 1:
                str += "星期天";
                break;
            case 2:
                str += "星期一";
                break;
            case 3:
                str += "星期二";
                break;
            case 4:
                str += "星期三";
                break;
            case 5:
                str += "星期四";
                break;
            case 6:
                str += "星期五";
                break;
            case 7:
                str += "星期六";
                break;
            default:
                str += null;
        }
        return str;
    }


    /**
     * runOnUiThread lets the toast be shown from the worker thread's error path or from the main
     * thread.
     */
    private void alert(final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ShareForWebViewActivity.this, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);  //此方法用于改变toast在屏幕中的位置
                toast.show();

            }
        });
    }

    /**
     * Converts a 400×400 ZXing QR matrix into an ARGB bitmap with black set modules and
     * transparent unset ones. Throws WriterException if the text cannot be encoded.
     */
    public Bitmap CreateQRCode(String html) throws WriterException {
        Bitmap bitmap = null;
        BitMatrix result;
        result = new MultiFormatWriter().encode(html, BarcodeFormat.QR_CODE, 400, 400);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : 0;// 这里利用result中的API可以进行一些变形效果处理，如颜色等
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }



    private void setShareBg(){
        Picasso.with(this).load(bgImgPath).into(areaForShareImage);
    }

    /**
     * Draws the view over white into a bitmap of its current size. A view that has not been laid
     * out has a zero dimension, and Bitmap.createBitmap throws IllegalArgumentException.
     */
    private static Bitmap viewConversionBitmap(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        Log.e("截图", "width: " + w + " height: " + h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        v.draw(c);
        return bmp;
    }

    /**
     * Registers a fresh IWXAPI on each call and sends one image message; scene 0 goes to a chat
     * session and any other value goes to the timeline, with the millisecond clock as the
     * transaction id.
     */
    private void share(int scene, Bitmap bspic) {
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        api.registerApp("WX_APP_ID_PLACEHOLDER");

        WXMediaMessage msg = new WXMediaMessage();

        msg.mediaObject = new WXImageObject(bspic);


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = (scene == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }
}
