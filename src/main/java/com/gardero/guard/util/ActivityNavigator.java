/*
 * Starts another activity of this app by class from the given activity, with no extras or flags.
 */
package com.gardero.guard.util;

import android.app.Activity;
import android.content.Intent;

public class ActivityNavigator {

    public static void start(Activity activity, Class<? extends Activity> cls) {
        activity.startActivity(new Intent(activity, cls));
    }
}
