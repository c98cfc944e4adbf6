package com.briviria.getomeds;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The pages' JavaScript interface "AndroidBridge": the shop's pages sign the user in and hand
 * the user over here, for WebViewActivity to put in the auth cookies.
 */
public class AndroidBridge {

    private final Context context;

    public AndroidBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void saveUser(String userId, String userName, String mobile, String email, String type) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("userId", userId)
                .putString("userName", userName)
                .putString("mobile", mobile)
                .putString("email", email)
                .putString("type", type)
                .apply();
    }
}
