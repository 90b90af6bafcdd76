/*
 * Robolectric tests that drive the bridge the way the game does. Before each test the activity is
 * built and set up, which registers it and the protocols. Each test then sends a protocol name and
 * JSON through call and checks the answer string and the intents the shadow activity recorded.
 * call idles the main looper because handlers may post work through runOnUiThread, which would not
 * yet have run when the asserts look.
 */
package com.ralnoro.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.ralnoro.bridging.AbstractProtocol;
import com.ralnoro.game.arfun.UnityPlayerActivity;
import com.ralnoro.util.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private UnityPlayerActivity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void start() {
        // setup runs the activity through create, start and resume, so the Proxy entry and the
        // protocols are in place before the test body runs.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
    }

    private String call(String protocol, String json) {
        String answer = AbstractProtocol.callProtocol(protocol, json);
        // Runs posted main-thread work, such as runOnUiThread posts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void startShowsLaunchImageUntilFirstSceneIsUp() {
        assertSame(activity, Proxy.getProxy(UnityPlayerActivity.getPlayerActivityName()));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The one child is the launch image; the first-scene protocol answers 0 and removes it,
        // leaving the content view empty.
        assertEquals(1, content.getChildCount());
        assertEquals("{\"result\" : 0}", call("applicationFirstSceneLauncher", "{}"));
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void contactOpensMailChooser() {
        call("appinfo", "{\"command\":\"contact\"}");
        Intent chooser = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent under EXTRA_INTENT, so the mail is read from there.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@example.com", mail.getDataString());
        assertEquals("Number Evolution 1.0.4 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareAsksForStoragePermissionThenSharesSavedImage() {
        // Without the permission, share still answers 0, but it only asks for both storage
        // permissions: the request shows up as a started ACTION_REQUEST_PERMISSIONS activity and
        // nothing else is started.
        assertEquals("{\"result\" : 0}", call("appinfo", "{\"command\":\"share\"}"));
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowActivity.getNextStartedActivity().getAction());
        assertNull(shadowActivity.getNextStartedActivity());

        // The grant is not delivered as a permission result, so share is sent again to reach the
        // permitted path.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        call("appinfo", "{\"command\":\"share\"}");
        Intent share = shadowActivity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("Number Evolution", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.ralnoro.game.numberevolution"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must point at a file that the share wrote and that is not empty.
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void likeOpensThisAppsStorePage() {
        call("appinfo", "{\"command\":\"like\"}");
        // like targets the app's own package on the store; the JSON names no package.
        assertEquals("market://details?id=com.ralnoro.game.numberevolution",
                shadowActivity.getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadAndDetailsOpenStorePageOfPackage() {
        // Both command names must give the same store intent.
        for (String cmdType : new String[]{"download", "details"}) {
            call("market", "{\"cmdType\":\"" + cmdType + "\",\"packageName\":\"com.example.game\"}");
            Intent store = shadowActivity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.example.game", store.getDataString());
        }
    }

    @Test
    public void reviewsIsLimitedToNamedPackageOnlyWhenInstalled() {
        call("market", "{\"cmdType\":\"reviews\",\"packageName\":\"com.example.game\"}");
        Intent store = shadowActivity.getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());
        // With no matching package installed, the store intent is left open to any handler.
        assertNull(store.getPackage());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.aaa.bbb";
        // Once a package with this name is in the shadow package manager, reviews addresses the
        // intent to it.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        call("market", "{\"cmdType\":\"reviews\",\"packageName\":\"com.example.game\"}");
        assertEquals("com.aaa.bbb", shadowActivity.getNextStartedActivity().getPackage());
    }

    @Test
    public void unknownCommandsDoNothingAndAnswerZero() {
        assertEquals("{\"result\" : 0}", call("appinfo", "{\"command\":\"follow\"}"));
        assertEquals("{\"result\" : 0}", call("market", "{\"cmdType\":\"rate\",\"packageName\":\"com.example.game\"}"));
        // Neither call started an activity: unknown commands neither fail nor act.
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void nothingStartsWithoutRegisteredActivity() {
        // Clearing the Proxy entry leaves the handlers without an activity; they still answer,
        // start nothing and throw nothing out of callProtocol.
        Proxy.setProxy(UnityPlayerActivity.getPlayerActivityName(), null);
        call("appinfo", "{\"command\":\"contact\"}");
        call("appinfo", "{\"command\":\"share\"}");
        call("market", "{\"cmdType\":\"details\",\"packageName\":\"com.example.game\"}");
        assertNull(shadowActivity.getNextStartedActivity());
    }
}
