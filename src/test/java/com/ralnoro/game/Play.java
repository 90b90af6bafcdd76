/*
 * Drives one scripted session. Each input line is split at its first space into a protocol name
 * and JSON, which defaults to {}, and passed to callProtocol; the main looper is then idled so
 * that posted work runs before the effects are read. After each line a new permission request is
 * granted, started activities are drained from the shadow, and only the script log lines not yet
 * printed are echoed. Because grants come after the call, a protocol sees a permission only on a
 * later call.
 */
package com.ralnoro.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.ralnoro.bridging.AbstractProtocol;
import com.ralnoro.game.arfun.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start: launches UnityPlayerActivity under Robolectric and plays the game's scripts and
 * the player. Each line of the file named by -Dcalls is "<protocol> <json>"; it is sent through
 * the bridge, and the answer and what the app did in return are printed. The player grants each
 * permission asked for, backs out of each purchase screen, and closes the app at the end.
 * Not part of the normal test run: mvn -B clean test -Dtest=Play -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() throws Exception {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        ShadowActivity player = shadowOf(activity);
        // Compared by reference with the shadow's last request, so each request is granted once
        // even though the shadow keeps returning it.
        ShadowActivity.PermissionsRequest lastRequest = null;
        // Index of the first script log line not yet printed; the log grows across lines, so
        // without it earlier callbacks would print again.
        int callbacks = 0;
        System.out.println("started, launch image shows: " + launchImageShows(activity));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split(" ", 2);
            // A blank line splits into a single empty part and is skipped; a line with only a
            // protocol name sends {}.
            if (call[0].isEmpty()) continue;
            System.out.println("> " + line);
            System.out.println("  answer: " + AbstractProtocol.callProtocol(call[0], call.length > 1 ? call[1] : "{}"));
            shadowOf(Looper.getMainLooper()).idle();
            if (player.getLastRequestedPermission() != lastRequest) {
                lastRequest = player.getLastRequestedPermission();
                System.out.println("  asks for " + String.join(", ", lastRequest.requestedPermissions) + ": the player grants");
                shadowOf(activity.getApplication()).grantPermissions(lastRequest.requestedPermissions);
            }
            ShadowActivity.IntentForResult started;
            while ((started = player.getNextStartedActivityForResult()) != null) {
                // The permission request also shows up as a started activity; it was handled
                // above, so it is skipped here.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) continue;
                // A plain startActivity is recorded with request code -1, so a negative code marks
                // a plain start and any other waits for a result.
                if (started.requestCode < 0) {
                    System.out.println("  starts " + describe(started.intent));
                } else {
                    System.out.println("  starts for result " + started.requestCode + ": " + describe(started.intent) + "\n  the player backs out");
                    // The loop polls again after answering, so activities started in response to
                    // the cancellation are also picked up.
                    player.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                }
            }
            List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
            for (; callbacks < scripts.size(); callbacks++) {
                System.out.println("  callback to the game: " + scripts.get(callbacks).msg);
            }
            System.out.println("  launch image shows: " + launchImageShows(activity));
        }
        // Closing runs onDestroy, so Lifecycle's destroy listeners run before the session ends.
        controller.pause().stop().destroy();
        System.out.println("the player closed the app");
    }

    private static boolean launchImageShows(Activity activity) {
        // Any child of the content view counts as the launch image, which holds only while nothing
        // else is added there.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0;
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getData());
        if (intent.getPackage() != null) text.append(" only to ").append(intent.getPackage());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Nested intents, such as a chooser's EXTRA_INTENT, are described recursively at
                // the same indent.
                text.append("\n    ").append(key).append(": ").append(value instanceof Intent ? describe((Intent) value) : value);
            }
        }
        return text.toString();
    }
}
