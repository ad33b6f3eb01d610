/*
 * Builds an invitation share card from profile values saved in SPUtils, then sends a snapshot of
 * that card as an image through the WeChat open SDK, either to a chat session or to the timeline.
 * initpage fills in the avatar, the nickname and an optional badge image with Picasso and loads
 * the card background. It then starts a worker thread that asks the server for the user's invite
 * code. The reply goes back to the main thread through handler, where the QR code and the
 * invite-code row are filled in. The copy button reads the inviteCode field that this reply
 * writes. Both share buttons draw areaForShare as it looks at tap time, so any image still loading
 * is missing from the shared bitmap.
 */
package com.zenraro.zishi.share;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.LinearLayout;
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

public class ShareActivity extends AppCompatActivity {

    /**
     * Sent to the server as the lookup key for the invite code.
     */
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

    LinearLayout codeArea;
    TextView line1Txt;

    IWXAPI api;
    /**
     * Stays empty until a usable server reply sets it; the copy button and the code row both treat
     * an empty string as no code.
     */
    String inviteCode = "";
    /**
     * The activity is constructed on the main thread, so this Handler is bound to the main looper
     * and its posted Runnables may touch views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        initpage();
    }

    private void initpage(){
        phoneNumber = SPUtils.getAsString(this, "phoneNumber");
        userHeadPic = SPUtils.getAsString(this, "userHeadPic");
        nickName = SPUtils.getAsString(this, "nickName");
        String percenPic = SPUtils.getAsString(this, "percenPic");
        // Adding the current time gives each opening a distinct URL, so a cached copy of the
        // background is not reused.
        bgImgPath = "http://www.fitness-app.example/app//images/shareimgnew.jpg?t=" + System.currentTimeMillis();

        codeArea = (LinearLayout) findViewById(R.id.codeArea);
        pageSub = (FrameLayout) findViewById(R.id.pageSub);
        areaForShare = (FrameLayout) findViewById(R.id.areaForShare);
        areaForShareImage = (ImageView) findViewById(R.id.areaForShareImage);
        qrCodeImg = (ImageView) findViewById(R.id.qrCodeImg);

        headPicImg = (ImageView) findViewById(R.id.headPicImg);
        // A missing or empty stored avatar falls back to a default image URL, so Picasso always
        // gets a non-empty path.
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
        // The badge image is optional; without a stored URL its view is removed from the layout
        // with GONE instead of being left blank.
        if(percenPic==null || percenPic.equals("")){
            percenPicImg.setVisibility(View.GONE);
        } else {
            Picasso.with(this).load(percenPic).into(percenPicImg);
            percenPicImg.setVisibility(View.VISIBLE);
        }

        setShareBg();

        line1Txt = (TextView) findViewById(R.id.line1Txt);
        // Network I/O runs off the main thread because Android forbids it there. A failure here,
        // such as an unreachable host, a read timeout or an error status that makes getInputStream
        // throw, lands in the outer catch. That catch only prints the stack trace and leaves the
        // QR image and the code row unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "http://www.fitness-app.example/getUserByPhoneNumber?phoneNumber=" + phoneNumber;
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    StringBuffer sb = new StringBuffer();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line = null;
                    // readLine strips line breaks, so the body is joined into one string; that is
                    // enough for a JSON reply.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    // Parsing updates views, so it is posted back to the main thread. A malformed
                    // body, a missing datalist (NullPointerException) or a QR encoding failure all
                    // end in the inner catch, which shows a toast.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String str = sb.toString();
                                Log.i("inviteCode: ", str);
                                JSONObject json = JSON.parseObject(str);
                                String result = json.getString("result");
                                // Both SUCCESS and UserExist count as usable; any other result
                                // leaves the screen unchanged and shows no message.
                                if ("SUCCESS".equals(result) || "UserExist".equals(result)) {
                                    JSONObject datalist = json.getJSONObject("datalist");
                                    inviteCode = datalist.getString("inviteCode");
                                    if (inviteCode == null) {
                                        inviteCode = "";
                                    }

                                    // The QR code encodes the download page, not the invite code;
                                    // the timestamp only makes the encoded URL differ on each
                                    // load.
                                    String path = "http://www.fitness-app.example/download.html?t=" + System.currentTimeMillis();
                                    Log.i("inviteCode: ", path);
                                    qrCodeImg.setImageBitmap(CreateQRCode(path));
                                    // An empty code hides the whole code row; otherwise the row
                                    // shows the label followed by the code, so code AB12 displays
                                    // as "推荐码：AB12".
                                    if(inviteCode.equals("")){
                                        codeArea.setVisibility(View.GONE);
                                    } else {
                                        codeArea.setVisibility(View.VISIBLE);
                                        line1Txt.setText("推荐码：" + inviteCode);
                                    }
                                }
                            } catch (Exception e) {
                                alert("获取推荐码失败");
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.copyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copying is skipped until a reply has set a non-empty code.
                if (!inviteCode.equals("")){
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("Label", inviteCode);
                    cmb.setPrimaryClip(clipData);

                    Toast.makeText(getApplicationContext(), "推荐码已复制到剪贴板", Toast.LENGTH_SHORT).show();
                }

            }
        });

        findViewById(R.id.shareToWeixinBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 makes share() send to a chat session.
                Bitmap shareImg = viewConversionBitmap(areaForShare);
                share(0, shareImg);
            }
        });

        findViewById(R.id.shareToPyqBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 makes share() send to the timeline.
                Bitmap shareImg = viewConversionBitmap(areaForShare);
                share(1, shareImg);
            }
        });
    }

    /**
     * A Toast must be created on the UI thread; runOnUiThread lets alert be called from any thread
     * and runs at once when already on it.
     */
    private void alert(final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ShareActivity.this, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);  //此方法用于改变toast在屏幕中的位置
                toast.show();

            }
        });
    }

    /**
     * Encodes the text as a 400×400 QR matrix and copies it into an ARGB bitmap. Set modules
     * become opaque black and unset ones become 0, which is fully transparent, so whatever lies
     * behind qrCodeImg shows through. Throws WriterException if ZXing cannot encode the text.
     */
    public Bitmap CreateQRCode(String html) throws WriterException {
        Bitmap bitmap = null;
        BitMatrix result;
        result = new MultiFormatWriter().encode(html, BarcodeFormat.QR_CODE, 400, 400);
        int w = result.getWidth();
        int h = result.getHeight();
        // Pixels are stored one int each in row-major order, and y * w is the start of row y; with
        // w = 400, pixel (3, 2) lands at index 803.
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



    /**
     * Picasso loads asynchronously, so the background may arrive after the user has already tapped
     * share.
     */
    private void setShareBg(){
        Picasso.with(this).load(bgImgPath).into(areaForShareImage);
    }

    /**
     * Draws the view's current state into a new bitmap of the same size over a white base, so
     * transparent areas such as the QR background come out white. A view that has not been laid
     * out has width or height 0, and Bitmap.createBitmap throws IllegalArgumentException.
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
     * Each call creates and registers a new IWXAPI for the app ID, then sends one image message;
     * scene 0 selects a chat session and any other value selects the timeline.
     */
    private void share(int scene, Bitmap bspic) {
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        api.registerApp("WX_APP_ID_PLACEHOLDER");

        WXMediaMessage msg = new WXMediaMessage();

        msg.mediaObject = new WXImageObject(bspic);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction string only needs to tell requests apart, and the millisecond clock
        // gives each tap its own value.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = (scene == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }
}
