/*
 * Hosts a web page in a WebView and gives it a JavaScript bridge for native features: status bar
 * colour, barcode scanning, saving base64 images, WeChat and SMS sharing, push tags and ids, and
 * the app version. Native answers go back to the page by loading "javascript:" URLs that call page
 * functions such as setScanCode or setPushId. File inputs in the page go through
 * WebChromeClientImpl to the camera (request 30000) or an image chooser (request 10000).
 * onActivityResult then hands the resulting Uri to whichever stored callback is pending. initViews
 * reads webView and url, so initWebView and initData must have run before it.
 */
package com.gardero.guard.web;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lib.common.android.util.PreferenceUtil;
import lib.common.android.util.ToastUtil;

import cn.jpush.android.api.JPushInterface;

import com.gardero.guard.BaseFragmentActivity;
import com.gardero.guard.MyApplication;
import com.gardero.guard.R;
import com.gardero.guard.barcodescanner.CaptureActivity;
import com.gardero.guard.util.ApiUrls;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;

public class WebViewActivity extends BaseFragmentActivity {
    /**
     * 网页链接
     */
    private String url;
    private WebView webView;

    /**
     * Registered in initViews and unregistered in onDestroy; both calls use this same receiver
     * instance.
     */
    private IntentFilter intentFilter;
    private TitleColorReceiver titleColorReceiver;
    private boolean pageLoading;
    /**
     * Time of the last back press that showed the exit hint; exitApp compares the current time
     * against it using a 2000 ms window.
     */
    private long lastBackTime;

    /**
     * Panel that offers taking or choosing a photo; while it is visible, onKeyUp swallows the back
     * key.
     */
    private RelativeLayout chooserLayout;
    private TextView takePhotoView;
    private TextView choosePhotoView;

    private ValueCallback<Uri> uploadCallback;
    /**
     * Set by onShowFileChooser; handleFileChooserResult completes it and then clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set by the openFileChooser overloads; onActivityResult completes it directly, but only when
     * filePathCallback is null.
     */
    private ValueCallback<Uri> uploadCallbackCompat;

    private String wxAppId = "YOUR_WECHAT_APP_ID";
    private IWXAPI wxApi;

    /**
     * Path of the file the camera was asked to write; it is the fallback result when the camera
     * returns no Uri, and stays empty until takePhoto runs.
     */
    private String photoPath = "";

    private class WebChromeClientImpl extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * These overloads are not overrides; each stores the callback and opens the camera
         * straight away, ignoring acceptType and capture.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            uploadCallbackCompat = valueCallback;
            takePhoto();
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            uploadCallbackCompat = valueCallback;
            takePhoto();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            uploadCallbackCompat = valueCallback;
            takePhoto();
        }

        /**
         * An input that requests capture goes straight to the camera; any other input shows the
         * chooser panel. Returning true means the activity must call filePathCallback later, and
         * handleFileChooserResult does so, passing null on cancel.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            WebViewActivity.this.filePathCallback = filePathCallback;
            if (fileChooserParams.isCaptureEnabled()) {
                takePhoto();
            } else {
                chooserLayout.setVisibility(View.VISIBLE);
            }

            prepareFileChooser();

            return true;
        }

    }

    /**
     * Bridge methods run off the main thread, while this receiver's onReceive runs on the main
     * thread, so the window changes happen on the thread that owns the window.
     */
    class TitleColorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.gardero.guard" +
                    ".changeTitleColor")) {
                String color=intent.getStringExtra("color");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    // setStatusBarColor only takes effect while this flag is set on the window.
                    window.addFlags(WindowManager.LayoutParams
                            .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    try {
                        // "#3366FF" or "#803366FF" parse; "3366FF" has no leading '#', is not a
                        // colour name, and throws IllegalArgumentException, which the catch below
                        // absorbs.
                        window.setStatusBarColor(Color.parseColor(color));
                    } catch (RuntimeException e) {
                        // 颜色为空或无法解析时保持原状态栏颜色
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Exposed to the page as window.androidToJs (see initViews). Methods that touch webView post
     * to it, because loadUrl must run on the thread that owns the view.
     */
    public class AndroidtoJs {
        //定义JS需要调用的方法
        //被JS调用的方法必须加入@JavascriptInterface注解
        @JavascriptInterface
        public void titleColor(String color){
            // Goes through a broadcast so that TitleColorReceiver applies the colour on the main
            // thread.
            Intent i = new Intent();
            i.setAction("com.gardero.guard" +
                    ".changeTitleColor");
            i.putExtra("color",color);
            sendBroadcast(i);
        }
        @JavascriptInterface
        public void share(String url){

        }

        /**
         * src is expected to be a data URL such as "data:image/png;base64,...". On API 23+ the
         * image is saved only if WRITE_EXTERNAL_STORAGE is already granted; otherwise this call
         * only requests the permission and saves nothing.
         */
        @JavascriptInterface
        public void saveImage(String src){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int REQUEST_CODE_PERMISSION = 1;
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                //验证是否许可权限
                for (String str : permissions) {
                    if (ContextCompat.checkSelfPermission(WebViewActivity.this, str) != PackageManager.PERMISSION_GRANTED) {
                        //申请权限
                        ActivityCompat.requestPermissions(WebViewActivity.this, permissions, REQUEST_CODE_PERMISSION);
                    }else {
                        callSaveImageResult(src);
                    }
                }
            }else {
                callSaveImageResult(src);
            }
        }

        /**
         * isCameraAvailable probes by opening the camera. If the probe fails, the CAMERA
         * permission is requested and nothing is scanned. If it succeeds, CaptureActivity starts
         * 300 ms later with request 11000, and onActivityResult returns the code to setScanCode.
         */
        @JavascriptInterface
        public void scanCode() {

            if (!isCameraAvailable()){
                int REQUEST_CODE_PERMISSION = 1;
                String[] permissions = {Manifest.permission.CAMERA};
                //申请权限
                ActivityCompat.requestPermissions(WebViewActivity.this, permissions, REQUEST_CODE_PERMISSION);
                return;
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(WebViewActivity.this,
                            CaptureActivity.class);
                    startActivityForResult(intent, 11000);

                }
            }, 300);

        }

        /**
         * Same flow as scanCode, but uses request 11001 so that onActivityResult replies through
         * setPayScanCode instead.
         */
        @JavascriptInterface
        public void payScanCode() {
            if (!isCameraAvailable()) {
                int REQUEST_CODE_PERMISSION = 1;
                String[] permissions = {Manifest.permission.CAMERA};
                //申请权限
                ActivityCompat.requestPermissions(WebViewActivity.this, permissions, REQUEST_CODE_PERMISSION);
                return;
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(WebViewActivity.this,
                            CaptureActivity.class);
                    startActivityForResult(intent, 11001);

                }
            }, 300);

        }
        @JavascriptInterface
        public void getShowSecret(){
            // The stored value defaults to 1 and becomes 0 once agreeSecret runs; the page
            // receives it as a quoted string such as '1'.
            final int s = PreferenceUtil.getInt(WebViewActivity.this, "showSecret", 1);

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:setShowSecret('"+s+"')");
                }
            });
        }

        @JavascriptInterface
        public void agreeSecret(){
            PreferenceUtil.putInt(WebViewActivity.this, "showSecret", 0);
        }

        @JavascriptInterface
        public void sendTextContent(String text){
            // Each share method differs only in the scene: chat session, timeline or favourites.
            sendWxMessage(SendMessageToWX.Req.WXSceneSession,text);
        }

        @JavascriptInterface
        public void sendTimeLine(String text){
            sendWxMessage(SendMessageToWX.Req.WXSceneTimeline,text);
        }

        @JavascriptInterface
        public void sendFav(String text){
            sendWxMessage(SendMessageToWX.Req.WXSceneFavorite,text);
        }

        /**
         * Opens the messaging app with the number and text filled in; the user still has to send
         * it.
         */
        @JavascriptInterface
        public void sendMsg(String number,String msg){
            sendSms(number,msg);
        }

        @JavascriptInterface
        public void closeApp(){
            // Kills the process at once, so onDestroy and the receiver unregistration never run.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @JavascriptInterface
        public void address(String address1,String address2,String address3){
            // The TreeSet sorts the tags and drops duplicates, so three equal strings yield one
            // tag; a null argument throws NullPointerException.
            Set<String> set =new TreeSet<String>();
            set.add(address1);
            set.add(address2);
            set.add(address3);
            // The int cast keeps only the low 32 bits of the current time, and that value is used
            // as the request sequence number.
            JPushInterface.addTags(WebViewActivity.this,(int)System.currentTimeMillis(), set);
        }

        @JavascriptInterface
        public void getPushId(){
            // Read on the bridge thread; only the page callback is posted to the view.
            final String id =((MyApplication)getApplication()).getPushId();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:setPushId('"+id+"')");
                }
            });
        }

        @JavascriptInterface
        public void getAppBrand(){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:setAppBrand('examplebrand')");
                }
            });
        }

        @JavascriptInterface
        public void showVersion(){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Looked up inside the posted Runnable, so the package query runs on the
                    // view's thread.
                    String currentVersion = getVersionName(WebViewActivity.this);
                    webView.loadUrl("javascript:setVersion('"+currentVersion+"')");
                }
            });
        }
    }
    /**
     * Queries the fixed package name. Returns "" when the lookup throws or the version name is
     * null or empty; otherwise it returns the version name.
     */
    private String getVersionName(Context mContext) {
        PackageInfo packageInfo;
        String versionName="";
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(
                    "com.gardero.guard", 0);
            versionName = packageInfo.versionName;
            if(TextUtils.isEmpty(versionName)){
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Names the file after the current time in milliseconds under bxt_image on external storage.
     * The camera writes the full image there through EXTRA_OUTPUT, and the result comes back as
     * request 30000.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory() + "/bxt_image/", System.currentTimeMillis() + ".jpg");
        // A new name needs its folder created; an existing file with the same name is deleted so
        // the camera writes into an empty path.
        if (!file.exists()) {
            file.getParentFile().mkdirs();// 创建文件夹
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
        photoPath = file.getPath();
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(takePictureIntent, 30000);
    }

    /**
     * CATEGORY_OPENABLE limits the chooser to content that can be opened as a stream; the result
     * comes back as request 10000.
     */
    private void choosePhoto() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), 10000);
    }

    /**
     * Builds the Uri[] answer for the Lollipop-style callback. For example, two picked images give
     * clipData with 2 items and no data string, so the array has 2 entries; one picked image
     * usually gives a data string and a 1-entry array. On cancel, the callback gets null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000 && filePathCallback != null) {
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK && data != null){
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                if (clipData != null) {
                    result = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        result[i] = item.getUri();
                    }
                }

                // When both are present, the single data string replaces the array built from
                // clipData.
                if (dataString != null)
                    result = new Uri[]{ Uri.parse(dataString) };
            }

            filePathCallback.onReceiveValue(result);
        } else if (requestCode == 30000 && filePathCallback != null) {
            Uri[] result = null;

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();

                    if (clipData != null) {
                        result = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            result[i] = item.getUri();
                        }
                    }

                    if (dataString != null)
                        result = new Uri[]{Uri.parse(dataString)};
                }
                // 相机未返回 Uri 时用拍照时写入的文件
                if (result == null)
                    result = new Uri[]{Uri.fromFile(new File(photoPath))};
            }

            filePathCallback.onReceiveValue(result);
        } else {
            // Any other request code returns without touching the callback, so it stays pending.
            return;
        }

        // Cleared so that a stale callback is never answered twice and the next chooser starts
        // fresh.
        filePathCallback = null;
    }

    private void prepareFileChooser() {

    }

    /**
     * Runs the save on the calling thread, then posts '1' on success or '0' on failure to the
     * page's isSaveImageSuccess.
     */
    private void callSaveImageResult(String src){
        if (saveBase64Image(src)) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:isSaveImageSuccess('1')");
                }
            });
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:isSaveImageSuccess('0')");
                }
            });
        }
    }

    private boolean saveBase64Image(String src) {
        // Drops everything up to and including the first comma: "data:image/png;base64,iVBOR"
        // becomes "iVBOR". With no comma, indexOf gives -1, so the whole string is kept.
        src = src.substring(src.indexOf(",") + 1, src.length());
        // The Camera folder is not created here; if it does not exist, opening the stream fails
        // and the method returns false.
        String filePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        File fileDir = new File(filePath);
        File file = new File(fileDir, System.currentTimeMillis() + ".png");
        byte[] imgArray = Base64.decode(src, Base64.DEFAULT);
        for (int i = 0; i < imgArray.length; ++i) {
            if (imgArray[i] < 0) {// 调整异常数据
                imgArray[i] += 256;
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // 写入数据
            out.write(imgArray);
            // 刷新文件流，try 结束时关闭
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The media scanner broadcast makes the new file appear in the gallery.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
        ToastUtil.show(context,"图片已保存在相册中");
        return true;
    }
    private void sendSms(String number,String msg) {
        Uri uri = Uri.parse("smsto:"+number);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", msg);
        startActivity(intent);
    }
    /**
     * wxApi is created in initViews, so this requires initViews to have run. The transaction is
     * the current time in milliseconds, which tags this request.
     */
    private void sendWxMessage(int scene,String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
    }

    /**
     * 清除 Cookie 并为该地址设置根路径 Cookie
     */
    private void syncCookies(Context context, String url) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            // The cookie string has no name or value, only a path attribute of "/". Any exception
            // is swallowed so the page still loads.
            cookieManager.setCookie(url, String.format(";path=%s", "/"));
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
        }
    }

    /**
     * 转义后放入 JS 单引号字符串
     */
    private static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The first press, or any press more than 2000 ms after the last hint, only shows the hint.
     * For example, presses at 0 and 1500 ms exit; presses at 0 and 2500 ms show the hint twice.
     */
    public void exitApp() {
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void initWebView(Bundle savedInstanceState) {
        webView = findViewById(R.id.webView);
    }

    /**
     * Opening and configuring the camera throws when permission is missing or the camera is
     * unavailable, which gives false. It is always released so that CaptureActivity can open it
     * next.
     */
    public static boolean isCameraAvailable() {
        Camera c = null;
        boolean canUse = true;
        try {
            c = Camera.open();
            c.setParameters(c.getParameters());
        } catch (Exception e) {
            canUse = false;
        }
        if (c != null) {
            c.release();
        }
        return canUse;
    }

    /**
     * Runs after initWebView and initData, because it configures webView and loads url.
     */
    @Override
    protected void initViews() {
        chooserLayout = findViewById(R.id.rl_choosePhotoType);
        takePhotoView = findViewById(R.id.tv_takePhoto);
        takePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
                chooserLayout.setVisibility(View.GONE);
            }
        });
        choosePhotoView = findViewById(R.id.tv_choosePhoto);
        choosePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
                chooserLayout.setVisibility(View.GONE);
            }
        });
        // Dark status bar icons are requested on API 24 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // With the take-photo option hidden, the panel offers only the gallery; camera capture
        // happens only through takePhoto calls from the chrome client.
        takePhotoView.setVisibility(View.GONE);
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.gardero.guard" +
                ".changeTitleColor");
        titleColorReceiver = new TitleColorReceiver();
        registerReceiver(titleColorReceiver,intentFilter);

        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
        wxApi.registerApp(wxAppId);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        // LOAD_NO_CACHE makes every request go to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.addJavascriptInterface(new AndroidtoJs(),"androidToJs");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page cannot load http subresources on API 21+.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // b.getString returns null when the extras lack "url", so this keeps a default address.
        if (url == null) {
            url = "https://m.shop.example/";
        }
        // Cookies are reset before the first load, so each new instance starts without a session.
        syncCookies(this, url);
        webView.setWebChromeClient(new WebChromeClientImpl());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoading = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageLoading = true;
            }

            // tel: links open the dialer. On pages other than ApiUrls.homeUrl, returning false
            // lets the WebView load the link in place. Links from the home page open in a new
            // WebViewActivity whose "url" extra is read by initData.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i;
                if (url.startsWith("tel:")) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } else if(!webView.getUrl().equals(ApiUrls.homeUrl)){
                    return false;
                }else {
                    i = new Intent(WebViewActivity.this, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    i.putExtras(bundle);
                }
                startActivity(i);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError
                    error) {
                // Cancelling makes any page with a certificate error fail to load instead of
                // proceeding.
                handler.cancel();
            }
        });
        // The first load is posted 200 ms later rather than run inside initViews.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        }, 200);
    }


    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    protected void initData() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            url = b.getString("url");
        } else {
            url = "https://m.shop.example/";
        }
    }

    @Override
    protected void initListeners() {

    }

    /**
     * Results from requests 10000 and 30000 are ignored when no file callback is pending. The
     * legacy callback receives a single Uri here; the Lollipop-style callback goes through
     * handleFileChooserResult, which rebuilds the array from data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000) {
            if (uploadCallbackCompat == null && filePathCallback == null) return;

            Uri result = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }

            if (filePathCallback == null) {
                if (uploadCallbackCompat != null) {
                    uploadCallbackCompat.onReceiveValue(result);
                    uploadCallbackCompat = null;
                }
            } else {
                handleFileChooserResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 20000) {
            // The result is wrapped in single quotes and passed to setResult; below KitKat it is
            // not delivered to the page.
            String result = "'" + data.getExtras().getString("result") + "'";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript:setResult("+result+")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        } else if (requestCode == 30000) {
            if (uploadCallbackCompat == null && filePathCallback == null) return;

            Uri result = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }
            // A camera given EXTRA_OUTPUT may return no data, so the file written to photoPath is
            // used on success.
            if (result == null && resultCode == Activity.RESULT_OK) {
                result = Uri.fromFile(new File(photoPath));
            }

            if (filePathCallback == null) {
                if (uploadCallbackCompat != null) {
                    uploadCallbackCompat.onReceiveValue(result);
                    uploadCallbackCompat = null;
                }

            } else {
                handleFileChooserResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 11000) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // Escaped because the code is placed inside a single-quoted JS literal; without
            // escaping, a quote such as in O'Neil would break the call.
            final String text = escapeJs(data.getStringExtra("CaptureActivity.BARCODE"));
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:setScanCode('"+text+"')");
                }
            });
        }else if (requestCode == 11001) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            final String text = escapeJs(data.getStringExtra("CaptureActivity.BARCODE"));
            webView.post(new Runnable() {
                @Override
                public void run() {
                    System.out.println("javascript:setPayScanCode('"+text+"')");
                    webView.loadUrl("javascript:setPayScanCode('"+text+"')");
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in initViews. The WebView is detached and emptied before
        // destroy, and super runs last.
        unregisterReceiver(titleColorReceiver);
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }


    /**
     * While the chooser panel is visible, back is consumed and does nothing. Otherwise it steps
     * back through web history, and with no history left it goes to the double-press exit.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (chooserLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                exitApp();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page's backAwaken runs on every return to the foreground; on first start this
        // happens before the delayed initial load.
        webView.loadUrl("javascript:backAwaken()");
    }
}
