/*
 * Forwards broadcasts carrying the custom message action to one registered listener, passing the
 * "message" and "extras" string extras. Other actions, and any broadcast that arrives before
 * setOnMessageListener has been called, are ignored.
 */
package com.gardero.guard.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {

    private OnMessageListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.muge.push.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
            String message = intent.getStringExtra("message");
            String extras = intent.getStringExtra("extras");
            // Either extra is null when the intent lacks it and is passed on unchanged.
            if (listener != null) {
                listener.onMessage(message, extras);

            }
        }
    }

    public void setOnMessageListener(OnMessageListener listener) {
        this.listener = listener;
    }

    public interface OnMessageListener {
        void onMessage(String message, String extras);
    }
}
