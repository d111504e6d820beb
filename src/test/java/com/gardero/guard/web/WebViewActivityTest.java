package com.gardero.guard.web;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardero.guard.R;
import com.gardero.guard.util.ApiUrls;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lib.share.wx.open.api.WxApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private ShadowWebView web;

    private WebViewActivity.AndroidtoJs start(Intent intent) {
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
        answer();
        return (WebViewActivity.AndroidtoJs) web.getJavascriptInterface("androidToJs");
    }

    /** 页面收到的回调：主线程跑完后网页最后加载的地址 */
    private String answer() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return web.getLastLoadedUrl();
    }

    @Test
    public void startLoadsUrlAfter200msWithBridge() {
        assertTrue(start(null) != null);
        assertEquals("https://m.shop.example/", web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        controller.pause().resume();
        assertEquals("javascript:backAwaken()", web.getLastLoadedUrl());

        start(new Intent().putExtra("url", "https://m.shop.example/item/7"));
        assertEquals("https://m.shop.example/item/7", web.getLastLoadedUrl());
    }

    @Test
    public void linksDialOpenFromHomeOrLoadInPlace() {
        start(null);
        WebViewClient client = web.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        webView.loadUrl("https://m.shop.example/list");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.shop.example/item/1"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        webView.loadUrl(ApiUrls.homeUrl);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.shop.example/item/2"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://m.shop.example/item/2", opened.getStringExtra("url"));

        final boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void backGoesBackThenAsksToPressAgain() {
        start(null);
        web.setCanGoBack(true);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void titleColorSetsStatusBar() {
        start(null).titleColor("#FF0000");
        answer();
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void saveImageWritesPngOrAsksPermission() throws Exception {
        WebViewActivity.AndroidtoJs js = start(null);
        js.saveImage("data:image/png;base64,iVBORw0KGgo=");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        js.saveImage("data:image/png;base64,iVBORw0KGgo=");
        assertEquals("javascript:isSaveImageSuccess('0')", answer());

        assertTrue(camera.mkdirs());
        js.saveImage("data:image/png;base64,iVBORw0KGgo=");
        assertEquals("javascript:isSaveImageSuccess('1')", answer());
        File[] saved = camera.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertArrayEquals(Base64.decode("iVBORw0KGgo=", Base64.DEFAULT), Files.readAllBytes(saved[0].toPath()));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());
        assertEquals("图片已保存在相册中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secretShowsUntilAgreedAcrossStarts() {
        WebViewActivity.AndroidtoJs js = start(null);
        js.getShowSecret();
        assertEquals("javascript:setShowSecret('1')", answer());
        js.agreeSecret();
        js = start(null);
        js.getShowSecret();
        assertEquals("javascript:setShowSecret('0')", answer());
    }

    @Test
    public void wechatTextGoesToScene012() throws Exception {
        WebViewActivity.AndroidtoJs js = start(null);
        final List<Object> sent = new ArrayList<Object>();
        IWXAPI wx = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") && sent.add(args[0]));
        Constructor<WxApi> api = WxApi.class.getDeclaredConstructor(IWXAPI.class);
        api.setAccessible(true);
        Field field = WebViewActivity.class.getDeclaredField("wxApi");
        field.setAccessible(true);
        field.set(activity, api.newInstance(wx));

        js.sendTextContent("a");
        js.sendTimeLine("b");
        js.sendFav("c");
        for (int scene = 0; scene < 3; scene++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(scene);
            assertEquals(scene, req.scene);
            assertEquals(String.valueOf((char) ('a' + scene)), ((WXTextObject) req.message.mediaObject).text);
        }
    }

    @Test
    public void sendMsgOpensSmsComposer() {
        start(null).sendMsg("10086", "hi");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void closeAppKillsProcess() {
        start(null).closeApp();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void brandAndVersion() {
        WebViewActivity.AndroidtoJs js = start(null);
        js.getAppBrand();
        assertEquals("javascript:setAppBrand('examplebrand')", answer());
        js.showVersion();
        assertEquals("javascript:setVersion('1.0.0')", answer());
    }
}
