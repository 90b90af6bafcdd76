/*
 * Serves the game's "market" protocol by choosing by "cmdType" and opening a market details page
 * for the given "packageName" on the UI thread. Download and details do the same thing. Reviews
 * first checks whether the package named by the fixed literal is installed and, if so, pins the
 * intent to it. Every path answers result 0 immediately, including unknown commands and failed
 * launches.
 */
package com.ralnoro.game.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralnoro.bridging.AbstractProtocol;
import com.ralnoro.util.Proxy;

import org.json.JSONObject;

public class MarketImp extends AbstractProtocol {

    private static final String TAG = MarketImp.class.getSimpleName();

    @Override
    public String getProtocolName() {
        return "market";
    }

    @Override
    protected String handle() {
        JSONObject jsonObject = getDataJsonObject();
        String cmdType = jsonObject.optString(CMD_TYPE, "");

        String response = "{\"result\" : 0}";

        // An empty or unknown cmdType leaves the default reply and starts nothing.
        if(cmdType.equals(CMD_DOWNLOAD)) {
            response = downloadPageFromMarket(jsonObject);
        } else if(cmdType.equals(CMD_DETAILS)) {
            String packageName = jsonObject.optString("packageName", "");
            // A missing packageName becomes "", which launchAppDetail ignores.
            runOnUiThread(()->launchAppDetail(packageName, null));
        } else if(cmdType.equals(CMD_REVIEWS)) {
            String packageName = jsonObject.optString("packageName", "");
            runOnUiThread(()->reviews(packageName));
        }

        return response;
    }

    @Override
    protected void handleAsynchronous() {

    }

    private String downloadPageFromMarket(JSONObject jsonObject) {
        String pkgName = jsonObject.optString("packageName");
        runOnUiThread(()->launchAppDetail(pkgName, null));
        return "{\"result\" : 0}";
    }

    /**
     * Does nothing for a null or empty package. fromPackageName, when given, limits which app may
     * handle the intent. Any exception from building or starting the intent, such as no app
     * accepting a market URI, is printed and swallowed, so the game is never told.
     */
    private void launchAppDetail(String pkgName, String fromPackageName) {
        try {
            if (pkgName != null && !pkgName.isEmpty()) {
                Uri uri = Uri.parse("market://details?id=" + pkgName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (fromPackageName != null && !fromPackageName.isEmpty()) {
                    intent.setPackage(fromPackageName);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(getActivity() != null) {
                    getActivity().startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Activity getActivity(){
        return (Activity) Proxy.getProxy("playerActivity");
    }

    private void reviews(String pkgName) {
        Activity context = getActivity();
        if (context != null) {
            // The intent is pinned to this package only when it is installed; otherwise any market
            // handler may take it.
            String myPkgName = "com.aaa.bbb";
            if (checkApkExist(context, myPkgName)) {
                launchAppDetail(pkgName, myPkgName);
            }else{
                launchAppDetail(pkgName, null);
            }
        }
    }

    /**
     * Returns false for a null or empty name and when the package manager throws
     * NameNotFoundException.
     */
    private boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }

        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private static final String CMD_TYPE = "cmdType";
    private static final String CMD_DOWNLOAD = "download";
    private static final String CMD_DETAILS = "details";
    private static final String CMD_REVIEWS = "reviews";
}
