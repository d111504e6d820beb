/*
 * Checks push handling by broadcasting intents shaped like JPush's, then advancing the paused
 * Robolectric main looper to see what happened. A message whose JSON has a type must play a
 * per-type sound and vibrate, a non-JSON payload must do nothing, an opened notification must
 * start WebViewActivity in a new task, and MessageReceiver must pass only its own action to its
 * listener. ShadowMediaPlayer's create listener collects each new player in players, so the tests
 * can count and inspect them.
 */
package com.gardero.guard.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;

import com.gardero.guard.R;
import com.gardero.guard.web.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so index i holds the player made for the
     * i-th message.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    /** 按极光推送的方式发出广播 */
    private void jpush(String action, String extra) {
        // Action prefix, package category and EXTRA key mimic a JPush broadcast, so the app
        // handles it as it would a real push.
        app.sendBroadcast(new Intent("cn.jpush.android.intent." + action).addCategory("com.gardero.guard")
                .putExtra("cn.jpush.android.EXTRA", extra));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void messagePlaysSoundOfItsTypeAndVibratesAfter500ms() {
        // Every data source reports a 10-second duration, so a started player is still playing
        // when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String[] types = {"SERVICE_APPOINTMENT", "PURCHASE_DELIVER_NOTICE", "DEFAULT", "OTHER"};
        // Types map to sounds by position: the three named types get their own raw resource, and
        // any other type, here OTHER, falls back to R.raw.sound.
        int[] sounds = {R.raw.sound_appointment, R.raw.sound_purchase, R.raw.sound_default, R.raw.sound};
        for (int i = 0; i < types.length; i++) {
            jpush("MESSAGE_RECEIVED", "{\"type\":\"" + types[i] + "\"}");
            // After 400 ms there is still no new player (size equals i), and 200 ms later there is
            // one, which pins the sound start between 400 and 600 ms after delivery.
            idle(400);
            assertEquals(i, players.size());
            idle(200);
            assertEquals(sounds[i], players.get(i).getSourceResId());
            assertTrue(players.get(i).isReallyPlaying());
            // vibrated() must read 4000 after every message, so each message vibrates for the same
            // length.
            assertEquals(4000L, vibrated());
        }
    }

    @Test
    public void nonJsonMessageDoesNothing() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        jpush("MESSAGE_RECEIVED", "hello");
        // Both a plain string and a missing extra must be ignored, with no player and no vibration
        // even after a full second.
        jpush("MESSAGE_RECEIVED", null);
        idle(1000);
        assertEquals(0, players.size());
        assertEquals(0L, vibrated());
    }

    @Test
    public void notificationOpenedStartsWebViewInNewTask() {
        jpush("NOTIFICATION_OPENED", "{}");
        idle(10);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void messageReceiverHandsOnlyItsActionToListener() {
        final List<String> got = new ArrayList<String>();
        MessageReceiver receiver = new MessageReceiver();
        receiver.setOnMessageListener((message, extras) -> got.addAll(Arrays.asList(message, extras)));
        // The filter also accepts a second action, so the test shows the receiver itself skips it;
        // only "hi" and its extras reach the listener.
        IntentFilter filter = new IntentFilter("com.muge.push.MESSAGE_RECEIVED_ACTION");
        filter.addAction("com.muge.push.OTHER_ACTION");
        app.registerReceiver(receiver, filter);
        app.sendBroadcast(new Intent("com.muge.push.OTHER_ACTION").putExtra("message", "no"));
        app.sendBroadcast(new Intent("com.muge.push.MESSAGE_RECEIVED_ACTION")
                .putExtra("message", "hi").putExtra("extras", "{\"k\":1}"));
        idle(10);
        assertEquals(Arrays.asList("hi", "{\"k\":1}"), got);
    }
}
