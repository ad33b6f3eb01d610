/*
 * Entry screen that opens StartActivity with no transition animation and finishes at once, so it
 * leaves no entry on the back stack.
 */
package com.zenraro.zishi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LunchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toNextActivity();

    }
    private void toNextActivity() {
        overridePendingTransition(0, 0);
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }


}
