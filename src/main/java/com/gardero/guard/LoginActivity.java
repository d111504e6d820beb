/*
 * Reuses the web shell for login by writing the login address into the launching intent's "url"
 * extra before the parent onCreate reads it.
 */
package com.gardero.guard;

import android.os.Bundle;

import com.gardero.guard.util.ApiUrls;
import com.gardero.guard.web.WebViewActivity;

/**
 * 登录页：在网页壳中打开登录地址
 */
public class LoginActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", ApiUrls.loginUrl);
        super.onCreate(savedInstanceState);
    }
}
