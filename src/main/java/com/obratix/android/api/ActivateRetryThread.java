/*
 * Retries SDK initialisation in the background: up to five attempts, each preceded by a one-minute
 * pause, stopping at the first init call that returns without an exception. A failed attempt is
 * only logged, so after five failures the thread ends and nothing else happens.
 */
package com.obratix.android.api;

import android.content.Context;
import android.os.SystemClock;

import com.obratix.android.DynamicLoader;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

public class ActivateRetryThread extends Thread {

    private long retryInterval = 60L * 1000L;
    private Context context;

    public ActivateRetryThread(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void run() {
        for (int i = 0; i < 5; i++) {
            try {
                SystemClock.sleep(retryInterval);
                DynamicLoader.authApi.init(context);
                break;
            } catch (ObraTixExceptionCode e) {
                LogUtils.printExceptionStackTrace(e);
            } catch (HttpException e) {
                LogUtils.printExceptionStackTrace(e);
            } catch (IOException e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
    }
}
