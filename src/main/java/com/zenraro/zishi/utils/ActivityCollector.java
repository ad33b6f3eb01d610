/*
 * Keeps a static list of live activities so that all of them, or all but some, can be finished
 * together. Callers must add and remove activities themselves, because nothing here tracks their
 * lifecycle.
 */
package com.zenraro.zishi.utils;

import android.app.Activity;
import android.util.Log;

import java.util.LinkedList;

public class ActivityCollector {
    public static LinkedList<Activity> activities = new LinkedList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            Log.i("activities", "activities=" + activities.toString());
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
    /**
     * Finishes every activity except those whose toString() contains Dianwu. With the default
     * Object.toString, that text includes the class name.
     */
    public static void finishAllOther() {

        for (int i=0; i< activities.size(); i++) {
            Log.i("activities", "activities=" + activities.toString());
            Log.i("activities", "delactivities=" + activities.get(i).toString());
            if(activities.get(i).toString().contains("Dianwu")){
                Log.i("activities", "不关闭=" + activities.get(i).toString());
            }else{
                if (!activities.get(i).isFinishing()) {
                    activities.get(i).finish();
                }
            }
        }
    }
}
