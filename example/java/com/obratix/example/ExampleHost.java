/*
 * Runs as a JUnit test under Robolectric. runGame starts a GameServer with the game's keys, writes
 * its config JSON into the app's obratix-config.ini and builds GameActivity. It then keeps
 * draining the main looper and building every Activity the app asks to start. The loop ends once
 * the shared lines queue holds a getUserInfo result or 30 seconds pass, and main runs the test
 * through JUnitCore.
 */
package com.obratix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obratix.stub.GameServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Android host for the example game under Robolectric: starts the stand-in server,
 * writes the setting that points the SDK at it, launches GameActivity and hands every Activity the
 * SDK starts to Robolectric. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Filled by GameActivity.print and scanned by runGame's loop; a concurrent queue lets lines be
     * added from other threads while the loop streams over it.
     */
    static final Queue<String> lines = new ConcurrentLinkedQueue<String>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit status is 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runGame() throws Exception {
        GameServer server = new GameServer(GameActivity.GAME_KEY, GameActivity.APP_KEY).start();
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("obratix-config.ini", 0);
        out.write(server.configFileJson().getBytes(StandardCharsets.UTF_8));
        out.close();

        Robolectric.buildActivity(GameActivity.class).setup();
        long end = System.currentTimeMillis() + 30000;
        // The success, failed and error lines all start with getUserInfo, so whichever outcome
        // arrives ends the wait.
        while (lines.stream().noneMatch(l -> l.startsWith("getUserInfo")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records started Intents instead of launching them, so each one is popped
            // here and built through setup.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Robolectric.buildActivity(screen, started).setup();
            }
            Thread.sleep(20);
        }
        server.stop();
    }
}
