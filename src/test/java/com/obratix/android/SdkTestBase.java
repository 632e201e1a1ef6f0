package com.obratix.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ExitCallbackListener;
import com.obratix.android.callbacklistener.InitCallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.utils.ResourceIds.IdRes;
import com.obratix.stub.GameServer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game and the Android host for the SDK: one stand-in server per sandbox, a fresh game
 * Activity and ObraTix instance per test, and helpers that start the screens the SDK asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String GAME_ID = "1001";
    protected static final String GAME_KEY = "game-key-1001";
    protected static final String BVID = "Demo Game";
    protected static final String APP_KEY = "app-key-1001";

    /**
     * The static field lives once per sandbox class loader, so the server starts once there and is
     * reset before each test.
     */
    private static GameServer sharedServer;

    protected GameServer server;
    protected Application app;
    protected Activity game;
    /** Every listener call, in order, as "name:detail" */
    protected final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    @Before
    public void setUpHost() throws Exception {
        if (sharedServer == null) {
            sharedServer = new GameServer(GAME_KEY, APP_KEY).start();
        }
        server = sharedServer;
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes initialize build a new ObraTix bound to this test's game
        // Activity.
        setStatic(ObraTix.class, "instance", null);
        setStatic(com.obratix.android.api.CollectApiManager.class, "appContext", app); // kept from the first test otherwise: activation would be reported only once per JVM
        // Both maps are static in ActivityLauncher. Leftover locks or results from an earlier test
        // could otherwise be read by this one.
        ActivityLauncher.pidResults.clear();
        ActivityLauncher.pidLocks.clear();
        writeConfigFile();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDownHost() {
        // The server is shared across tests, so a test that took it down must not leave it down.
        server.down = false;
    }

    /** The setting that points the SDK at the stand-in: obratix-config.ini in the app's files dir */
    protected void writeConfigFile() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which overwrites any file written by an earlier test.
        FileOutputStream out = app.openFileOutput("obratix-config.ini", 0);
        out.write(server.configFileJson().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** ObraTix.initialize as the game calls it; waits for the init listener */
    protected ObraTix initialize() {
        return initialize(null);
    }

    /** initialize with the game's exit listener */
    protected ObraTix initialize(ExitCallbackListener exitListener) {
        ObraTix sdk = ObraTix.initialize(false, game, GAME_ID, GAME_KEY, BVID, APP_KEY,
                new InitCallbackListener() {
                    @Override
                    public void onSuccess() {
                        calls.add("init:success");
                    }

                    @Override
                    public void onFailed() {
                        calls.add("init:failed");
                    }
                }, exitListener);
        assertNotNull(sdk);
        // initialize returns before the init listener fires. Waiting here keeps the init call out
        // of the queue for later awaitCall checks.
        awaitCall("init:success");
        return sdk;
    }

    /** The game's login listener: records "success:uid:nickname:token", "failed:code", "error:code" */
    protected CallbackListener listener() {
        return listener(bundle -> bundle.getString("uid") + ":" + bundle.getString("nickname") + ":" + bundle.getString("access_token"));
    }

    /** A game listener that records "success:" + success(bundle), "failed:code", "error:code" */
    protected CallbackListener listener(Function<Bundle, String> success) {
        return new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                calls.add("success:" + success.apply(bundle));
            }

            @Override
            public void onFailed(ObraTixError error) {
                calls.add("failed:" + error.getErrorCode());
            }

            @Override
            public void onError(ObraTixError error) {
                calls.add("error:" + error.getErrorCode());
            }
        };
    }

    /** ObraTix.login as the game calls it, up to the login form behind the notice */
    protected Login_RegActivity openLogin(ObraTix sdk) {
        sdk.login(listener());
        nextScreen(NoticeActivity.class);
        return nextScreen(Login_RegActivity.class);
    }

    /** Types an account into the login form and presses login */
    protected void submit(Login_RegActivity form, String user, String password) {
        type(form, IdRes.obratixEditUsernameLogin, user);
        type(form, IdRes.obratixEditPasswordLogin, password);
        awaitCallerWaiting();
        click(form, IdRes.obratixButtonLogin);
    }

    /** Idles the main looper until the condition holds (background work posts back to it) */
    protected void idleUntil(BooleanSupplier condition) {
        // The 20 second limit is wall-clock time. The 10 ms sleep lets the SDK's background
        // threads progress between looper runs.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(10);
        }
    }

    /** Waits for the next listener call and checks it starts with the expected text */
    protected String awaitCall(String prefix) {
        final String[] got = new String[1];
        // poll never blocks, so the loop keeps idling the looper; the array carries the polled
        // value out of the lambda.
        idleUntil(() -> (got[0] = calls.poll()) != null);
        if (!got[0].startsWith(prefix)) {
            fail("expected " + prefix + " but got " + got[0]);
        }
        return got[0];
    }

    /** The next Activity the SDK started, created and resumed the way the host would */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T nextScreen(Class<T> cls) {
        final Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Started intents are taken one at a time in order. A different screen coming first fails
        // instead of being skipped.
        if (!intent[0].getComponent().getClassName().equals(cls.getName())) {
            fail("expected " + cls.getName() + " but " + intent[0].getComponent().getClassName() + " started");
        }
        // setup takes the Activity through create, start and resume, as the host would after
        // startActivity.
        return Robolectric.buildActivity(cls, intent[0]).setup().get();
    }

    /** Waits until a game thread blocks in ActivityLauncher for a screen's answer */
    protected void awaitCallerWaiting() {
        idleUntil(() -> {
            // Any WAITING thread with an ActivityLauncher frame counts, whichever call it serves.
            // A timed wait does not count.
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (e.getKey().getState() == Thread.State.WAITING) {
                    for (StackTraceElement frame : e.getValue()) {
                        if (frame.getClassName().equals(ActivityLauncher.class.getName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        });
    }

    protected void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        view.performClick();
        // Idling runs whatever the click handler posted to the main looper before the test reads
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // field.set with a null target works only for a static field; an instance field throws
        // NullPointerException.
        field.set(null, value);
    }

    protected static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
