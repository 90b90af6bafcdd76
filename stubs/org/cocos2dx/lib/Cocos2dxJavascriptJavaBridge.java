/*
 * Stand-in for the Cocos2d-x engine's JavaScript bridge, which is not part of this project.
 * The engine would run the script; this stand-in only logs it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.d("Cocos2dxJavascriptJavaBridge", script);
    }
}
