/*
 * Stand-in for JPush's Android SDK (cn.jpush.android.api.JPushInterface): the SDK is not served by
 * Maven Central and its push cloud can't be reached here. Only the members the app calls are here.
 * It keeps, on the device, a registration id made once and the device's tags.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {

    private static final String PREFS = "cn.jpush.android";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_TAGS = "tags";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Registers the device once; later calls keep the id it got. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_REGISTRATION_ID)) {
            // The id is made on the device at random, unlike JPush, whose push server assigns it
            // after the device registers.
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
    }

    /** The device's registration id, or "" before init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    /** Adds the tags to the device's tags; the sequence only tells calls apart. */
    public static void addTags(Context context, int sequence, Set<String> tags) {
        SharedPreferences prefs = prefs(context);
        Set<String> all = new HashSet<String>(prefs.getStringSet(KEY_TAGS, new HashSet<String>()));
        all.addAll(tags);
        // Tags are only stored locally, and no result carrying the sequence is reported back,
        // unlike JPush.
        prefs.edit().putStringSet(KEY_TAGS, all).apply();
    }
}
