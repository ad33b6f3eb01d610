/*
 * Stand-in for the JPush push library's JPushInterface, written from the app's calls only:
 * it keeps the alias and the tags the app registers (in SharedPreferences) and pushes nothing.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_registration";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_TAGS = "tags";

    /**
     * Registers the alias of this device, replacing the previous one.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        Log.i(TAG, "setAlias #" + sequence + ": " + alias);
    }

    /**
     * Adds the tags to those this device already has.
     */
    public static void addTags(Context context, int sequence, Set<String> tags) {
        SharedPreferences prefs = prefs(context);
        Set<String> all = new HashSet<>(prefs.getStringSet(KEY_TAGS, Collections.<String>emptySet()));
        all.addAll(tags);
        prefs.edit().putStringSet(KEY_TAGS, all).apply();
        Log.i(TAG, "addTags #" + sequence + ": " + all);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
