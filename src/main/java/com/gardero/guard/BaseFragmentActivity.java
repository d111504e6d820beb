/*
 * Fixes a creation order for subclass screens: onCreate stores the activity as context, then calls
 * setLayout, initData, initWebView with the saved state, initViews and initListeners, so each hook
 * can rely on what the earlier ones set up.
 */
package com.gardero.guard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * 页面基类：按顺序初始化布局、数据、WebView、控件和监听
 */
public abstract class BaseFragmentActivity extends Activity {

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setLayout();
        initData();
        initWebView(savedInstanceState);
        initViews();
        initListeners();
    }

    protected abstract void setLayout();

    protected abstract void initData();

    protected abstract void initWebView(Bundle savedInstanceState);

    protected abstract void initViews();

    protected abstract void initListeners();
}
