/*
 * Tests the screens a game starts itself with ActivityLauncher.startActivityWithPid and then
 * blocks on: the LoadingActivity session query, the exit prompt and the point prompt, plus the
 * intent extras of a reused launcher. GameCall plays the game thread: it stores a lock under its
 * pid in the static pidLocks, starts the screen, and waits on that lock. Once woken, it reads the
 * answer the screen left under the same pid in pidResults. Meanwhile the test thread builds the
 * started Activity with nextScreen, acts on it, and polls answer(). The constructor returns only
 * when the thread is waiting, so a screen never answers before someone waits.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;

import com.obratix.android.activity.ExitActivity;
import com.obratix.android.activity.LoadingActivity;
import com.obratix.android.activity.PointActivity;
import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.utils.ResourceIds;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** The screens a game opens itself with ActivityLauncher.startActivityWithPid and waits on */
public class ScreensTest extends SdkTestBase {

    /** A game thread doing what ActivityLauncher.register does: lock, start, wait, read */
    private class GameCall extends Thread {
        /**
         * Stays null until run has read the result; the AtomicReference passes the value from the
         * game thread to the test thread.
         */
        final AtomicReference<String> answer = new AtomicReference<String>();
        final Class<?> screen;
        final Bundle extras = new Bundle();

        GameCall(Class<?> screen, String key, String value) {
            this.screen = screen;
            extras.putString(key, value);
            // The thread starts inside the constructor; the check that follows skips the
            // java.lang.Object frames at the top of the stack and requires the first remaining
            // frame to be run.
            start();
            // waiting in Object.wait called from run() itself, not in some wait inside startActivity
            idleUntil(() -> getState() == State.WAITING && Arrays.stream(getStackTrace())
                    .filter(f -> !f.getClassName().equals("java.lang.Object")).findFirst()
                    .map(f -> f.getMethodName().equals("run")).orElse(false));
        }

        @Override
        public void run() {
            // This pid is the key for both the lock and the result. The tests start a second
            // GameCall only after the first has answered, because the two may get the same key.
            Integer pid = Integer.valueOf(Binder.getCallingPid());
            // The boxed pid itself is the lock object, and it is stored before the screen starts
            // so the screen can find and notify it.
            ActivityLauncher.pidLocks.put(pid, pid);
            ActivityLauncher.startActivityWithPid(game, screen, pid, extras);
            try {
                // The code locks and waits on the object stored in the map, the one the screen
                // notifies; the entry is removed after waking, while the lock is still held.
                synchronized (ActivityLauncher.pidLocks.get(pid)) {
                    ActivityLauncher.pidLocks.get(pid).wait();
                    ActivityLauncher.pidLocks.remove(pid);
                }
            } catch (InterruptedException e) {
                // After an interrupt the answer stays null, so answer() would fail on its timeout.
                return;
            }
            answer.set(String.valueOf(ActivityLauncher.pidResults.get(pid)));
        }

        JSONObject answer() throws Exception {
            idleUntil(() -> answer.get() != null);
            return new JSONObject(answer.get());
        }
    }

    /**
     * Opens LoadingActivity with the given action and returns the JSON the game thread receives.
     */
    private JSONObject query(String action) throws Exception {
        GameCall call = new GameCall(LoadingActivity.class, "action", action);
        nextScreen(LoadingActivity.class);
        return call.answer();
    }

    private void login(String name, String password) {
        submit(openLogin(initialize()), name, password);
        awaitCall("success:");
    }

    @Test
    public void sessionQueryAnswersFromTheLoginCache() throws Exception {
        int uid = server.addUser("player1", "secret12");
        login("player1", "secret12");

        // After a login, checklogin reports logined "true" from the cache. Logging out clears it,
        // so checklogin then answers "false" and getuserinfo answers error 3002.
        assertEquals("{\"result\":1,\"logined\":\"true\"}", query("checklogin").toString());
        JSONObject info = query("getuserinfo");
        assertEquals("1", info.getString("result"));
        assertEquals(String.valueOf(uid), info.getString("uid"));
        assertEquals("player1", info.getString("username"));
        assertEquals("注销成功", query("obratix_logout").getString("tips"));
        assertEquals("false", query("checklogin").getString("logined"));
        assertEquals(3002, query("getuserinfo").getInt("error_code"));
    }

    @Test
    public void sessionQueryWithoutLoginAnswersErrors() throws Exception {
        initialize();
        // An empty action is answered like checklogin. Without a login, getuserinfo gives 3002 and
        // an unknown action gives 3001.
        assertEquals("false", query("").getString("logined"));
        assertEquals(3002, query("getuserinfo").getInt("error_code"));
        assertEquals(3001, query("unknown").getInt("error_code"));
    }

    @Test
    public void exitPromptAnswersOnExitAndBack() throws Exception {
        initialize();
        GameCall call = new GameCall(ExitActivity.class, "intent", "gameout");
        Activity exit = nextScreen(ExitActivity.class);
        click(exit, ResourceIds.IdRes.obratixIdGameoutForum);
        // The forum button leaves the exit screen open; only the exit button, or back, answers
        // result 1.
        assertFalse(exit.isFinishing());
        click(exit, ResourceIds.IdRes.obratixIdGameoutOut);
        assertEquals(1, call.answer().getInt("result"));

        call = new GameCall(ExitActivity.class, "intent", "gameout");
        nextScreen(ExitActivity.class).onBackPressed();
        assertEquals(1, call.answer().getInt("result"));
    }

    @Test
    public void pointPromptAnswersOnButtonAndBack() throws Exception {
        initialize();
        GameCall call = new GameCall(PointActivity.class, "intent", "point");
        click(nextScreen(PointActivity.class), ResourceIds.IdRes.obratixIdPointDetermine);
        // The point prompt answers result as the string "1"; the button and back give the same
        // answer.
        assertEquals("{\"result\":\"1\"}", call.answer().toString());

        call = new GameCall(PointActivity.class, "intent", "point");
        nextScreen(PointActivity.class).onBackPressed();
        assertEquals("{\"result\":\"1\"}", call.answer().toString());
    }

    @Test
    public void aLauncherReusedForAPlainLoginDropsTheSwitchUserKey() {
        ActivityLauncher launcher = new ActivityLauncher(game);
        launcher.startSwitchUser(1, true);
        // Discards the switch-user intent so that the next read returns the intent from
        // startLogin, which must not carry isSwitchUser over from the earlier call.
        shadowOf(app).getNextStartedActivity();
        launcher.startLogin(1);

        assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra("isSwitchUser", false));
    }
}
