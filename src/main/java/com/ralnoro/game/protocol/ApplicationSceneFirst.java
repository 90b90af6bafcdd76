/*
 * Puts a launch image over the player activity as soon as this protocol object is built, and takes
 * it off when the game calls the "applicationFirstSceneLauncher" protocol. The image is only shown
 * if the activity is already registered at construction, and removal runs on the UI thread. The
 * reply is always result 0.
 */
package com.ralnoro.game.protocol;

import android.util.Log;

import com.ralnoro.bridging.AbstractProtocol;
import com.ralnoro.game.arfun.UnityPlayerActivity;
import com.ralnoro.util.Proxy;

public class ApplicationSceneFirst extends AbstractProtocol {

    /**
     * Runs when the protocol is instantiated, not when it is invoked, so the registration order
     * decides whether the launch image appears.
     */
    public ApplicationSceneFirst(){
        //显示Launcher
        UnityPlayerActivity activity = (UnityPlayerActivity) Proxy.getProxy(UnityPlayerActivity.getPlayerActivityName());
        if(activity != null) {
            activity.createLaunchImage();
        }
    }

    @Override
    public String getProtocolName() {
        return "applicationFirstSceneLauncher";
    }

    @Override
    protected String handle() {
        Log.d(TAG, "皇天不负有心人");
        // The activity is looked up again inside the UI task, so removal uses whatever is
        // registered when the task runs.
        runOnUiThread(() -> {
            UnityPlayerActivity activity = (UnityPlayerActivity) Proxy.getProxy(UnityPlayerActivity.getPlayerActivityName());
            if(activity != null) {
               activity.removeLauncherImage();
            }
        });
        return "{\"result\" : 0}";
    }

    @Override
    protected void handleAsynchronous() {

    }
}
