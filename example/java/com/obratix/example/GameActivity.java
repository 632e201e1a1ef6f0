/*
 * Starts the SDK in onCreate with a fixed game id, keys and name. Only a successful initialize
 * leads to showState, which prints the SDK version and channel and asks for login state and user
 * info through callbacks. Every outcome goes through print, both to standard output and to
 * ExampleHost.lines, where the host waits for the getUserInfo line.
 */
package com.obratix.example;

import android.app.Activity;
import android.os.Bundle;

import com.obratix.android.ObraTix;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ExitCallbackListener;
import com.obratix.android.callbacklistener.InitCallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;

/**
 * The example game: starts the SDK, then prints its version, channel, login state and user info.
 */
public class GameActivity extends Activity {

    public static final String GAME_ID = "1001";
    /**
     * ExampleHost also hands GAME_KEY and APP_KEY to GameServer, so the server and the SDK use the
     * same keys.
     */
    public static final String GAME_KEY = "game-key-1001";
    public static final String APP_KEY = "app-key-1001";

    private ObraTix sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = ObraTix.initialize(false, this, GAME_ID, GAME_KEY, "Demo Game", APP_KEY,
                new InitCallbackListener() {
                    @Override
                    public void onSuccess() {
                        print("initialize: success");
                        showState();
                    }

                    @Override
                    public void onFailed() {
                        print("initialize: failed");
                    }
                },
                new ExitCallbackListener() {
                    @Override
                    public void onExit() {
                        print("exit requested by the SDK");
                        finish();
                    }
                });
    }

    private void showState() {
        print("sdkVersion: " + sdk.sdkVersion());
        print("channel: " + ObraTix.getChannelId(this));
        sdk.isLogin(printer("isLogin"));
        sdk.getUserInfo(printer("getUserInfo"));
    }

    /**
     * Every outcome line starts with the call name, such as "getUserInfo: error " followed by code
     * and message, which is what ExampleHost matches on; a success prints the Bundle's own
     * toString.
     */
    private static CallbackListener printer(final String call) {
        return new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                print(call + ": " + bundle);
            }

            @Override
            public void onFailed(ObraTixError error) {
                print(call + ": failed " + error.getErrorCode() + " " + error.getErrorMessage());
            }

            @Override
            public void onError(ObraTixError error) {
                print(call + ": error " + error.getErrorCode() + " " + error.getErrorMessage());
            }
        };
    }

    static void print(String line) {
        System.out.println("game: " + line);
        ExampleHost.lines.add(line);
    }
}
