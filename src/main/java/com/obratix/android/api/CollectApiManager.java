/*
 * Starts background work for the collect API. The first call to start creates the singleton, which
 * stores the application context in a static field. That call also launches a thread that, every
 * ten minutes, takes the request parameters cached in preferences and sends each one again. Every
 * call to start also launches a short thread that tries resetSession up to three times until an
 * activation flag is stored. Both threads read the static context, so they depend on start having
 * created the instance first.
 */
package com.obratix.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.DynamicLoader;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.PrefsUtils;
import com.obratix.android.utils.SerializeUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.HttpException;

public class CollectApiManager {

    private static CollectApiManager instance = null;
    /**
     * Taken from the first context passed to start, as its application context. Later calls to
     * start leave it unchanged.
     */
    private static Context appContext = null;
    // Every ten minutes, resends the collect requests cached in the preferences
    private static Thread syncThread = new Thread(new Runnable() {

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(10 * 60 * 1000L);
                } catch (InterruptedException e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                LinkedList<Map<String, String>> cachedList;
                String cachedParams = PrefsUtils.getString(appContext, "collectApi_params_cache");
                cachedList = (LinkedList<Map<String, String>>) SerializeUtils.deserialize(cachedParams);
                // The cache is emptied in preferences before the loop, so entries written while
                // the loop runs survive for the next pass instead of being overwritten.
                if (cachedList != null && cachedList.size() >= 1) {
                    cachedParams = SerializeUtils.serialize(new LinkedList<Map<String, String>>());
                    PrefsUtils.putString(appContext, "collectApi_params_cache", cachedParams);

                    for (int i = 0; i < cachedList.size(); i++) {
                        Map<String, String> params = cachedList.get(i);
                        new CollectApi(appContext).logLoad(appContext, params);
                    }
                }
            }
        }
    });

    public static void start(final Context ctx) {
        if (instance == null) {
            instance = new CollectApiManager(ctx);
            syncThread.start();
        }

        // Reports the activation once, with up to three attempts
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 3; i++) {
                    // Once the flag is stored, this thread ends straight away, on this call and on
                    // every later call to start.
                    if (!TextUtils.isEmpty(PrefsUtils.getString(appContext, "collectApi_activate"))) {
                        break;
                    }

                    try {
                        DynamicLoader.authApi.resetSession(appContext);
                        PrefsUtils.putString(appContext, "collectApi_activate", "activate");
                        break;
                    } catch (ObraTixExceptionCode e) {
                        LogUtils.printExceptionStackTrace(e);
                    } catch (HttpException | IOException e) {
                        LogUtils.printExceptionStackTrace(e);
                    }
                    // Reached only when resetSession threw, so each failed attempt also sends an
                    // activation log; a success breaks out before this line.
                    new CollectApi(appContext).logActivate();

                }
            }
        }.start();
    }


    private CollectApiManager(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

}
