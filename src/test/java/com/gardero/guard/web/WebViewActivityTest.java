package com.gardero.guard.web;

import android.content.Intent;
import android.webkit.WebView;

import com.gardero.guard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity activity;
    private ShadowWebView web;

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        web = shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void startLoadsUrlAfter200msWithBridge() {
        start(null);
        assertEquals("javascript:backAwaken()", web.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("https://m.shop.example/", web.getLastLoadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        assertTrue(web.getJavascriptInterface("androidToJs") instanceof WebViewActivity.AndroidtoJs);

        start(new Intent().putExtra("url", "https://m.shop.example/item/7"));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("https://m.shop.example/item/7", web.getLastLoadedUrl());
    }
}
