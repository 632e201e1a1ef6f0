/*
 * Asks another installed app, through its content provider, whether a user is logged in, and
 * returns the answer. isBiliLoggedIn first checks that the provider's package is installed with a
 * high enough versionCode, then runs the query on a worker thread and waits up to two seconds for
 * it. The worker writes the volatile loggedIn and loggedInUid fields, and the caller reads them
 * after the wait. A missing or old package, or an exception in the caller, gives false; a query
 * still running after the wait leaves whatever value loggedIn already holds.
 */
package com.obratix.android.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

public class BiliLoginChecker {

    private static  String providerName = "BiliStatusProvider";

    /**
     * Projection for the status query; the worker reads uid as a string and logged as an int,
     * where any value above zero counts as logged in.
     */
    private String[] loggedQueryColumns = new String[] { "uid", "logged" };
    private String[] accessKeyQueryColumns = new String[] { "uid", "access_key" };

    /**
     * Written by the query thread and read by the calling thread after join, so it is volatile; it
     * keeps its value from one call to the next.
     */
    private volatile boolean loggedIn = false;
    public volatile String loggedInUid;

    /**
     * Returns true only when the package is installed and its versionCode is strictly greater than
     * 301000; an uninstalled package throws NameNotFoundException, which gives false.
     */
    private boolean isPackageVersionSupported(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(pkgName, 0);
            if (packageInfo.versionCode > 301000) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The provider query runs on its own thread, so a slow or hung provider blocks the caller for
     * at most the join timeout.
     */
    @SuppressWarnings("unused")
    public boolean isBiliLoggedIn(final Context context) {
        if (!isPackageVersionSupported(context, "tv.danmaku.bili")) {
            return false;
        }
        try {
            Thread getStatusThread = new Thread(new Runnable() {
                public void run() {
                    Cursor loggedQuerycursor = null;
                    try {
                        loggedQuerycursor = context.getContentResolver().query(
                                Uri.parse("content://tv.danmaku.bili.providers.BiliDataProvider/status/logged"),
                                loggedQueryColumns, null, null, null);
                        if (loggedQuerycursor == null) {
                            loggedIn = false;
                            return;
                        }
                        // Only the first row is read; an empty cursor leaves both fields
                        // unchanged.
                        if (loggedQuerycursor.moveToFirst()) {
                            loggedInUid = loggedQuerycursor.getString(loggedQuerycursor.getColumnIndex("uid"));
                            loggedIn = loggedQuerycursor.getInt(loggedQuerycursor.getColumnIndex("logged")) > 0;
                        }
                    } catch (Exception e) {
                        loggedIn = false;
                    } finally {
                        if (loggedQuerycursor != null) {
                            loggedQuerycursor.close();
                        }
                    }
                }
            });

            getStatusThread.start();
            // join(2000) returns after two seconds even if the worker is still running, and the
            // method then returns loggedIn as it stands at that moment.
            getStatusThread.join(2000);

            return loggedIn;
        } catch (Exception e) {
            return false;
        }

    }

}
