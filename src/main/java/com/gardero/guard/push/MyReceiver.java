/*
 * Dispatches JPush broadcasts by action. A custom message carries a JSON payload whose "type"
 * picks a sound; 500 ms later that sound plays and the device vibrates for 4 seconds. Opening a
 * notification launches WebViewActivity. Connection changes and rich-push callbacks are logged,
 * and unknown actions are logged as unhandled.
 */
package com.gardero.guard.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.gardero.guard.R;
import com.gardero.guard.util.VibratorHelper;
import com.gardero.guard.web.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    // 根据推送类型选择提示音并播放，播放完毕后释放
    private void playSound(String pushType, Context context) {

        // Type "SERVICE_APPOINTMENT" plays sound_appointment, "PURCHASE_DELIVER_NOTICE" plays
        // sound_purchase and "DEFAULT" plays sound_default. Any other type falls back to
        // R.raw.sound, including the empty string that optString returns when "type" is absent.
        MediaPlayer mediaPlayer = MediaPlayer.create(context,
                pushType.equals("SERVICE_APPOINTMENT") ? R.raw.sound_appointment
                : pushType.equals("PURCHASE_DELIVER_NOTICE") ? R.raw.sound_purchase
                : pushType.equals("DEFAULT") ? R.raw.sound_default : R.raw.sound);

        // MediaPlayer.create returns null when the resource can't be prepared; the
        // NullPointerException from start() is then caught and only printed.
        try {
            mediaPlayer.start();
            // The player is released only when playback completes, so each call owns and frees its
            // own instance.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void handleMessageReceived(final Context context, Bundle bundle) {
        String message = bundle.getString("cn.jpush.android.EXTRA", "");
        try {
            // A missing or non-JSON payload throws, so nothing plays or vibrates.
            JSONObject msg = new JSONObject(message);
            final String type = msg.optString("type");
            String extra = msg.optString("extra");
            if (!TextUtils.isEmpty(extra)) {
            }

            // The Handler binds to the looper of the thread running onReceive, normally the main
            // thread, so the sound and vibration run there half a second later; type and context
            // are final so the Runnable can capture them.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSound(type,context);
                    VibratorHelper.vibrate(context,4000L);
                }
            },500);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            handleMessageReceived(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {

            //打开自定义的Activity
            Intent i = new Intent(context, WebViewActivity.class);
            // The receiver's context is not an Activity, so starting an activity from it needs a
            // new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);

        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            // The state defaults to false when the extra is missing.
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.w("JPush", "[" + MyReceiver.class.getSimpleName() + "]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.d("JPush", "[" + MyReceiver.class.getSimpleName() + "] Unhandled intent - " + intent.getAction());
        }
    }

}
