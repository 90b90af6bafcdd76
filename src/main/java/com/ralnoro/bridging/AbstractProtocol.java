package com.ralnoro.bridging;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A named protocol the game's scripts call through {@link #callProtocol(String, String)}.
 */
public abstract class AbstractProtocol {

    private static final Map<String, AbstractProtocol> protocols = new HashMap<>();

    protected final String TAG = getClass().getSimpleName();

    private JSONObject dataJsonObject = new JSONObject();

    public abstract String getProtocolName();

    protected abstract String handle();

    protected abstract void handleAsynchronous();

    /**
     * A later protocol with the same name replaces the earlier one.
     */
    public static void registerProtocol(AbstractProtocol protocol) {
        protocols.put(protocol.getProtocolName(), protocol);
    }

    /**
     * The bridge entry the game calls. An unknown protocol or a text that is not a JSON object
     * answers result -1.
     */
    public static String callProtocol(String protocolName, String json) {
        AbstractProtocol protocol = protocols.get(protocolName);
        if (protocol == null) {
            Log.d("AbstractProtocol", "no protocol: " + protocolName);
            return "{\"result\" : -1}";
        }
        try {
            protocol.dataJsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.d("AbstractProtocol", protocolName + " bad json: " + json);
            return "{\"result\" : -1}";
        }
        String response = protocol.handle();
        protocol.handleAsynchronous();
        return response;
    }

    protected JSONObject getDataJsonObject() {
        return dataJsonObject;
    }

    protected void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Has the engine run the script function named address with data as its string argument.
     */
    protected void sendCocos2dxCallback(String address, String data) {
        Cocos2dxJavascriptJavaBridge.evalString(address + "(" + JSONObject.quote(data) + ");");
    }
}
