/*
 * Forwards to ToastUtils.show, so both toast helpers behave identically.
 */
package lib.common.android.util;

import android.content.Context;

import common.ui.toast.util.ToastUtils;

public class ToastUtil {

    public static void show(Context context, String text) {
        ToastUtils.show(context, text);
    }
}
