/*
 * Shows a splash image downloaded from the server and a skip button that counts down from six
 * seconds. A handler tick lowers the counter once per second and updates the button text; reaching
 * zero or pressing skip calls doGotoPage. doGotoPage stops the ticks, opens MainActivity and
 * finishes this screen. The countdown starts on the first onResume only, and any later resume
 * jumps straight to the main screen.
 */
package com.zenraro.zishi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;

public class StartActivity extends AppCompatActivity {

    /**
     * True until the first onResume, which starts the countdown; later resumes use false to skip
     * it.
     */
    private boolean isFirstIn = true;

    SimpleDraweeView launchImg;
    Button skipBtn;

    /**
     * With ticks one second apart starting at 6, the button shows 5, 4, 3, 2, 1, and the sixth
     * tick reaches 0 and leaves, about six seconds in all.
     */
    private int waitSecs = 6;
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        // 定义定时器要执行的任务
        @Override
        public void run() {
            StartActivity.this.waitSecs--;
            if (StartActivity.this.waitSecs == 0) {
                doGotoPage();
            } else {
                skipBtn.setText("关闭(" + StartActivity.this.waitSecs + "秒)");
                // Reposts itself only while the counter is non-zero, so the chain ends by itself.
                handler.postDelayed(this, 1000);// 每秒执行一次
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        skipBtn = (Button) this.findViewById(R.id.skipBtn);
        launchImg = (SimpleDraweeView) this.findViewById(R.id.launchImg);
        // The millisecond query value makes each launch request a different URL, so an image
        // cached from an earlier launch is not reused.
        launchImg.setImageURI("http://www.sample-host.example/upload/appStartImg.jpg?v=" + System.currentTimeMillis());

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doGotoPage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFirstIn) {
            handler.postDelayed(runnable, 1000);
            isFirstIn = false;
        } else {
            this.doGotoPage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so it cannot run after the activity is gone.
        handler.removeCallbacks(runnable);
    }

    private void doGotoPage() {
        skipBtn.setAlpha(0);

        // Needed when skip is pressed mid-countdown; otherwise a later tick could reach zero and
        // call doGotoPage a second time.
        handler.removeCallbacks(runnable);

        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        Bundle bundle = new Bundle();
        // MainActivity receives a page name and an empty page URL.
        bundle.putString("pageName", "首页");
        bundle.putString("pageUrl", "");
        intent.putExtras(bundle);
        startActivityForResult(intent, 10);
        // Done once the main screen is on its way, so back from there does not come here again.
        finish();
    }
}
