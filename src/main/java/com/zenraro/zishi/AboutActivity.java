/*
 * Shows the about screen with the launcher logo, the app's label from its application info and the
 * version name from the package manager; the back button closes the screen.
 */
package com.zenraro.zishi;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 关于：应用名称、logo 和版本号（取自 PackageManager）
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageView logoImg = (ImageView) findViewById(R.id.logoImg);
        logoImg.setImageResource(R.mipmap.logo);
        TextView appNameTxt = (TextView) findViewById(R.id.appNameTxt);
        appNameTxt.setText(getApplicationInfo().loadLabel(getPackageManager()));
        TextView versionTxt = (TextView) findViewById(R.id.versionTxt);
        try {
            // The version is looked up for the app's own package, and if NameNotFoundException is
            // thrown the text view keeps whatever the layout gave it.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTxt.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes this activity, and the screen that started it shows again.
                finish();
            }
        });
    }
}
