package com.zenraro.zishi.Common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings (the signed-in user, the last device, course state) in one
 * SharedPreferences file. Values keep their type: put stores by the value's type and get reads by
 * the default's type.
 */
public class SPUtils {

    /** Name of the preferences file. */
    public static final String FILE_NAME = "zishi_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a String, Integer, Boolean, Float or Long under its own type; any other object is
     * stored as its text. A null value removes the key, so a later getAsString returns null.
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = getSp(context).edit();
        if (object == null) {
            editor.remove(key);
        } else if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        editor.apply();
    }

    /**
     * Reads the value as the type of defaultObject (String, Integer, Boolean, Float or Long) and
     * returns defaultObject when the key is absent; null for a default of any other type.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = getSp(context);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        return null;
    }

    /** The stored value of any type as text, or null when the key is absent. */
    public static String getAsString(Context context, String key) {
        Object value = getSp(context).getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    /** Removes one key. */
    public static void remove(Context context, String key) {
        getSp(context).edit().remove(key).apply();
    }

    /** Removes every key (sign-out). */
    public static void clear(Context context) {
        getSp(context).edit().clear().apply();
    }
}
