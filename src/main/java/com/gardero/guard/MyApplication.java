/*
 * Starts the push SDK once per process when the application is created, and exposes this device's
 * push registration ID to callers.
 */
package com.gardero.guard;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 接入推送
        JPushInterface.init(this);
    }

    /**
     * 本机的推送注册ID
     */
    public String getPushId() {
        return JPushInterface.getRegistrationID(this);
    }
}
