/*
 * Launcher activity through which Android and the script bridge meet. onCreate publishes the
 * instance under the name from getPlayerActivityName, so protocol handlers and ApplicationInfo can
 * reach it through Proxy, and it registers four protocols by name. Because registerProtocol
 * replaces entries by name, a recreated activity's protocols take over from the old ones.
 */
package com.ralnoro.game.arfun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnoro.bridging.AbstractProtocol;
import com.ralnoro.game.littledoctor.R;
import com.ralnoro.game.protocol.AppInfoImp;
import com.ralnoro.game.protocol.ApplicationSceneFirst;
import com.ralnoro.game.protocol.MarketImp;
import com.ralnoro.game.protocol.PaymentImp;
import com.ralnoro.util.Lifecycle;
import com.ralnoro.util.Proxy;

/**
 * The launcher activity: it registers itself and the game's protocols, shows the launch image
 * until the first scene is up, and passes destroy and activity results on to Lifecycle.
 */
public class UnityPlayerActivity extends Activity {

    private ImageView launchImage;

    public static String getPlayerActivityName() {
        return "playerActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ApplicationInfo and the protocols look the activity up by this name; a newer activity
        // replaces an older one under it.
        Proxy.setProxy(getPlayerActivityName(), this);
        AbstractProtocol.registerProtocol(new AppInfoImp());
        AbstractProtocol.registerProtocol(new ApplicationSceneFirst());
        AbstractProtocol.registerProtocol(new MarketImp());
        AbstractProtocol.registerProtocol(new PaymentImp(null));
    }

    public void createLaunchImage() {
        launchImage = new ImageView(this);
        launchImage.setImageResource(R.drawable.launch_image);
        launchImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addContentView(launchImage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void removeLauncherImage() {
        // The guard makes a second call, or a call before createLaunchImage, do nothing; clearing
        // the field means the view is removed only once.
        if (launchImage != null) {
            ((ViewGroup) launchImage.getParent()).removeView(launchImage);
            launchImage = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result listener registered for this activity sees every request code, so each must
        // ignore codes it did not ask for.
        Lifecycle.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Listeners run before super.onDestroy, and Lifecycle then forgets this activity, so a
        // recreated activity starts with no listeners.
        Lifecycle.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
