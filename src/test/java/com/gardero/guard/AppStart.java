/*
 * Launches the app's launcher activity under Robolectric the way a home screen would, then prints
 * which activity started and what address its WebView loaded. An optional url system property is
 * passed on as the intent's "url" extra.
 */
package com.gardero.guard;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher does (not part of the test run):
 * mvn -q test -Dtest=AppStart [-Durl=https://...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gardero.guard");
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) {
            launch.putExtra("url", url);
        }
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume; the main looper is then idled 300 ms, longer than
        // the 200 ms delay WebViewActivityTest expects before the first load, so the load has run
        // before the WebView is read.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println(cls.getSimpleName() + " loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
