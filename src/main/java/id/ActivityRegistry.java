/*
 * Keeps a static list of activities. register appends, so registering twice keeps two entries, and
 * each unregister removes only one.
 */
package id;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of live activities.
 */
public class ActivityRegistry {
    private static final List<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        activities.add(activity);
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }
}
