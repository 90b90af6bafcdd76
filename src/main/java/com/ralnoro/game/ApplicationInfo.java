package com.ralnoro.game;

import android.app.Activity;

import com.ralnoro.game.arfun.UnityPlayerActivity;
import com.ralnoro.game.littledoctor.BuildConfig;
import com.ralnoro.game.littledoctor.R;
import com.ralnoro.util.Proxy;

/**
 * The application's name, id, version and build type.
 */
public class ApplicationInfo {

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    public static boolean isDebugVersion() {
        return BuildConfig.DEBUG;
    }

    /**
     * Read through the player activity, so it must be registered.
     */
    public static String getApplicationName() {
        Activity activity = (Activity) Proxy.getProxy(UnityPlayerActivity.getPlayerActivityName());
        return activity.getString(R.string.app_name);
    }
}
