/*
 * Acts as a pass-through launcher: it starts WebViewActivity on the home URL and finishes at once,
 * leaving only the web view.
 */
package com.briviria.getomeds;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("startUrl", WebViewActivity.URL_HOME);
        startActivity(intent);
        finish();
    }
}
