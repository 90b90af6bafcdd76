/*
 * Registry keyed by Activity. A listener gets the activity's Callback through getCallback and adds
 * destroy or result listeners to it; the activity forwards its onDestroy and onActivityResult
 * here, and listeners run in the order they were added. The map has no synchronization, and the
 * activity calls in from its own callbacks on the main thread.
 */
package com.ralnoro.util;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes an activity's destroy and activity results on to the listeners registered for it.
 */
public class Lifecycle {

    private static final Lifecycle instance = new Lifecycle();

    /**
     * Keys compare by identity because Activity does not override equals, so a recreated activity
     * gets a new, empty Callback.
     */
    private final Map<Activity, Callback> callbacks = new HashMap<>();

    public static Lifecycle getInstance() {
        return instance;
    }

    /**
     * The entry is created on first use, so repeated calls for one activity return the same
     * Callback and its listeners accumulate; an entry made after onDestroy stays until that
     * activity is destroyed again.
     */
    public Callback getCallback(Activity activity) {
        Callback callback = callbacks.get(activity);
        if (callback == null) {
            callback = new Callback();
            callbacks.put(activity, callback);
        }
        return callback;
    }

    /**
     * The activity's listeners are told once and then dropped.
     */
    public void onDestroy(Activity activity) {
        // A second call for the same activity finds no entry and does nothing.
        Callback callback = callbacks.remove(activity);
        if (callback != null) {
            for (IDestroy destroy : callback.destroys) {
                destroy.onDestroy(activity);
            }
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // get rather than remove, so result listeners stay for later results; an activity with no
        // Callback is ignored.
        Callback callback = callbacks.get(activity);
        if (callback != null) {
            // A listener added to this list while the loop runs would make the ArrayList iterator
            // throw ConcurrentModificationException.
            for (IActivityResult activityResult : callback.activityResults) {
                activityResult.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    public static class Callback {
        private final List<IDestroy> destroys = new ArrayList<>();
        private final List<IActivityResult> activityResults = new ArrayList<>();

        public void addDestroy(IDestroy destroy) {
            destroys.add(destroy);
        }

        public void addActivityResult(IActivityResult activityResult) {
            activityResults.add(activityResult);
        }
    }

    public interface IDestroy {
        void onDestroy(Activity obj);
    }

    public interface IActivityResult {
        void onActivityResult(Activity obj, int requestCode, int resultCode, Intent data);
    }
}
