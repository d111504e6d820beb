/*
 * Drives WebViewActivity under Robolectric to pin down the web shell: what address it loads and
 * when, how links, the back key and SSL errors are handled, and what each method of its
 * AndroidtoJs bridge does. Bridge calls answer the page by loading a javascript: URL on the main
 * looper, so a test calls a bridge method and then reads the WebView's last loaded URL through
 * answer. Barcode scanning goes through CaptureActivity fed with synthetic NV21 frames. The file
 * chooser tests feed results back through the shadow activity as if the camera or picker had
 * returned them.
 */
package com.gardero.guard.web;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardero.guard.LoginActivity;
import com.gardero.guard.R;
import com.gardero.guard.barcodescanner.CaptureActivity;
import com.gardero.guard.util.ApiUrls;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Kept so a test can drive later lifecycle steps such as pause and resume.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private ShadowWebView web;

    /**
     * Builds and resumes a fresh activity for the intent, replaces all four fields, idles past the
     * delayed first load and returns the bridge registered as androidToJs; calling it twice in one
     * test starts a second activity.
     */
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
        // 400 ms covers both the 200 ms delay before the first load and any bridge reply posted to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return web.getLastLoadedUrl();
    }

    @Test
    public void startLoadsUrlAfter200msWithBridge() {
        // With no intent, the shell opens its default start address with JavaScript on and mixed
        // content blocked.
        assertNotNull(start(null));
        assertEquals("https://m.shop.example/", web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Returning to the foreground must call the page's backAwaken function, which becomes the
        // last loaded URL.
        controller.pause().resume();
        assertEquals("javascript:backAwaken()", web.getLastLoadedUrl());

        // A url extra overrides the default start address.
        start(new Intent().putExtra("url", "https://m.shop.example/item/7"));
        assertEquals("https://m.shop.example/item/7", web.getLastLoadedUrl());
    }

    @Test
    public void loginScreenShowsLoginUrl() {
        // LoginActivity is built without an intent; its onCreate still injects ApiUrls.loginUrl,
        // which the WebView then loads.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(ApiUrls.loginUrl, shadowOf((WebView) login.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void linksDialOpenFromHomeOrLoadInPlace() {
        start(null);
        WebViewClient client = web.getWebViewClient();
        // tel: links are handed to another app through ACTION_VIEW and consumed, so the WebView
        // does not load them itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // Ordinary links load in place from any page other than ApiUrls.homeUrl (false, nothing
        // started); from the home page they open a new WebViewActivity with the link as its url
        // extra instead.
        webView.loadUrl("https://m.shop.example/list");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.shop.example/item/1"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        webView.loadUrl(ApiUrls.homeUrl);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.shop.example/item/2"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://m.shop.example/item/2", opened.getStringExtra("url"));

        final boolean[] cancelled = {false};
        // Any SSL error must be answered with cancel on the handler.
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
        // While history exists, back goes back one page and the key is consumed.
        web.setCanGoBack(true);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        // At the start of history the first back only shows the press-again toast and leaves the
        // activity open.
        web.setCanGoBack(false);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void titleColorSetsStatusBar() {
        // A hex colour string from the page becomes the window's status bar colour, so #FF0000
        // must equal Color.RED; answer() runs the change, which happens on the main looper.
        start(null).titleColor("#FF0000");
        answer();
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void saveImageWritesPngOrAsksPermission() throws Exception {
        WebViewActivity.AndroidtoJs js = start(null);
        // Without storage permission the call ends in a WRITE_EXTERNAL_STORAGE request.
        js.saveImage("data:image/png;base64,iVBORw0KGgo=");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // saveImage does not create DCIM/Camera (mkdirs below still succeeds): while the folder is
        // absent the page gets '0', and once it exists the page gets '1'.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        js.saveImage("data:image/png;base64,iVBORw0KGgo=");
        assertEquals("javascript:isSaveImageSuccess('0')", answer());

        assertTrue(camera.mkdirs());
        js.saveImage("data:image/png;base64,iVBORw0KGgo=");
        assertEquals("javascript:isSaveImageSuccess('1')", answer());
        // Success writes exactly one .png holding the decoded base64 payload, broadcasts a
        // media-scanner request for that file so it shows in the gallery, and toasts the
        // saved-to-album text.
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
        // The privacy notice flag starts at '1', and after agreeSecret a fresh activity reports
        // '0', so agreement outlives the activity that recorded it.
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
        // Replaces the private wxApi field after start with a proxy that records the request of
        // every sendReq call, so nothing reaches a real client.
        IWXAPI wx = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") && sent.add(args[0]));
        Field field = WebViewActivity.class.getDeclaredField("wxApi");
        field.setAccessible(true);
        field.set(activity, wx);

        js.sendTextContent("a");
        js.sendTimeLine("b");
        js.sendFav("c");
        // Text sharing, timeline and favourites must use scenes 0, 1 and 2 in that order, each
        // carrying its own text as a WXTextObject; for scene 1 the expected text is 'a'+1, which
        // is "b".
        for (int scene = 0; scene < 3; scene++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(scene);
            assertEquals(scene, req.scene);
            assertEquals(String.valueOf((char) ('a' + scene)), ((WXTextObject) req.message.mediaObject).text);
        }
    }

    @Test
    public void sendMsgOpensSmsComposer() {
        // The composer intent uses an smsto: URI for the number and puts the text in sms_body.
        start(null).sendMsg("10086", "hi");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void closeAppKillsProcess() {
        // closeApp ends the whole process, not just this activity.
        start(null).closeApp();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void addressBecomesPushTags() {
        // Province, city and district become the push tag set; the test reads it back from the
        // cn.jpush.android shared preferences.
        start(null).address("广东", "深圳", "南山");
        assertEquals(new HashSet<String>(Arrays.asList("广东", "深圳", "南山")), RuntimeEnvironment.getApplication()
                .getSharedPreferences("cn.jpush.android", Context.MODE_PRIVATE).getStringSet("tags", null));
    }

    @Test
    public void pushIdIsTheDevicesRegistrationId() {
        WebViewActivity.AndroidtoJs js = start(null);
        // The ID comes straight from JPush and must be non-empty; the bridge must return it even
        // after the page has moved to about:blank, so the answer does not depend on which page is
        // loaded.
        String id = JPushInterface.getRegistrationID(activity);
        assertFalse(id.isEmpty());
        js.getPushId();
        assertEquals("javascript:setPushId('" + id + "')", answer());
        webView.loadUrl("about:blank");
        js.getPushId();
        assertEquals("javascript:setPushId('" + id + "')", answer());
    }

    @Test
    public void brandAndVersion() {
        WebViewActivity.AndroidtoJs js = start(null);
        // Each getter answers through its own setter function on the page.
        js.getAppBrand();
        assertEquals("javascript:setAppBrand('examplebrand')", answer());
        js.showVersion();
        assertEquals("javascript:setVersion('1.0.0')", answer());
    }

    /** 一帧 NV21 预览：白底，左上角是 text 的二维码（text 为 null 时是空白帧） */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // An NV21 buffer holds width*height luminance bytes followed by width*height/2 chroma
        // bytes, hence the 3/2; for a 640x480 preview that is 460800 bytes, and filling with 0xFF
        // makes the luminance plane white.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        if (text != null) {
            // The code is a square whose side is the preview height, drawn into the luminance
            // plane row by row at offset y*width+x with dark modules set to 0; this assumes the
            // height is not greater than the width, so each row fits.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        nv21[y * size.width + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void scanReadsBarcodeIntoPage() throws Exception {
        WebViewActivity.AndroidtoJs js = start(null);
        // scanCode must launch CaptureActivity for request code 11000 (payScanCode uses 11001);
        // answer() first lets any posted work run.
        js.scanCode();
        answer();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11000, scan.requestCode);
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup();
        // Reads the private camera field so frames can be fed straight into onPreviewFrame through
        // the shadow camera.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture.get());
        // A blank frame decodes to nothing and the scanner keeps running; the frame holding the QR
        // code finishes it with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(capture.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(camera, "it's 42"));
        assertTrue(capture.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        // The scanned text reaches setScanCode with its apostrophe escaped, so "it's 42" becomes
        // it\'s 42 and cannot end the javascript: string early.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture.get()).getResultIntent());
        assertEquals("javascript:setScanCode('it\\'s 42')", answer());

        js.payScanCode();
        answer();
        scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11001, scan.requestCode);
        // For the pay scan the result is faked directly without running CaptureActivity; its text
        // goes to setPayScanCode.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("CaptureActivity.BARCODE", "P1"));
        assertEquals("javascript:setPayScanCode('P1')", answer());
    }

    /**
     * Shadow that makes Camera.open throw, as it does when no camera service can be connected.
     */
    @Implements(Camera.class)
    public static class ShadowNoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowNoCamera.class)
    public void noCameraAsksPermissionAndCancelGivesPageNothing() {
        WebViewActivity.AndroidtoJs js = start(null);
        // With no openable camera the shell requests CAMERA permission; the only intent started
        // for a result carries request code 1, and no scanner launch follows.
        js.payScanCode();
        answer();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Opened directly in this state, CaptureActivity finishes itself at once because
        // Camera.open throws.
        assertTrue(Robolectric.buildActivity(CaptureActivity.class).setup().get().isFinishing());

        // A cancelled scan with no data must not call into the page, so the last loaded URL is
        // still the start address.
        activity.onActivityResult(11000, Activity.RESULT_CANCELED, null);
        assertEquals("https://m.shop.example/", answer());
    }

    /**
     * Minimal chooser parameters for an image upload; capture decides between taking a photo
     * directly and showing the choice panel.
     */
    private static WebChromeClient.FileChooserParams chooser(final boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void uploadTakesPhotoOrChoosesFromPanel() {
        start(null);
        final List<Uri[]> got = new ArrayList<Uri[]>();
        ValueCallback<Uri[]> callback = got::add;
        // Runs the capture path twice: whether the camera returns no intent or an empty one, the
        // page gets the EXTRA_OUTPUT file URI the shell put on the capture intent, started under
        // request code 30000.
        for (Intent camera : new Intent[]{null, new Intent()}) {
            web.getWebChromeClient().onShowFileChooser(webView, callback, chooser(true));
            ShadowActivity.IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(30000, photo.requestCode);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
            shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, camera);
            assertEquals(photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), got.get(got.size() - 1)[0]);
        }

        // Without capture the shell shows the rl_choosePhotoType panel, and back while it is
        // visible is consumed without the press-again toast.
        View panel = activity.findViewById(R.id.rl_choosePhotoType);
        web.getWebChromeClient().onShowFileChooser(webView, callback, chooser(false));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Choosing the gallery hides the panel and starts a chooser wrapping ACTION_GET_CONTENT
        // under request code 10000; the picked content URI is handed to the callback as a
        // one-element array.
        activity.findViewById(R.id.tv_choosePhoto).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10000, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri image = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, got.get(2)[0]);

        web.getWebChromeClient().onShowFileChooser(webView, callback, chooser(false));
        activity.findViewById(R.id.tv_choosePhoto).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick must still answer the callback, with null, since WebView will not open
        // another chooser until the previous callback has been answered.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get(3));
    }

    @Test
    public void preLollipopChooserAnswersItsCallback() throws Exception {
        start(null);
        final List<Uri> got = new ArrayList<Uri>();
        ValueCallback<Uri> callback = got::add;
        WebChromeClient client = web.getWebChromeClient();
        // Both pre-Lollipop openFileChooser overloads must be public on the client and are called
        // reflectively; each starts the camera under request code 30000.
        client.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(client, callback, "image/*", "camera");
        ShadowActivity.IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(30000, photo.requestCode);
        Uri image = Uri.parse("content://media/external/images/2");
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().setData(image));
        client.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(client, callback);
        photo = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, new Intent());
        // The single-Uri callback gets the returned data URI when the camera intent carries one,
        // and otherwise the EXTRA_OUTPUT file URI.
        assertEquals(Arrays.asList(image, photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), got);
    }
}
