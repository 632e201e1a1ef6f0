/*
 * Process-wide static slots for three threads; stopAll cancels each slot that is non-null. Every
 * slot must hold a UserSyncThread, because stopAll casts before cancelling. Slots keep their
 * references after cancelling.
 */
package com.obratix.android.task;

import com.obratix.android.api.UserSyncThread;

public class BackgroundThreads {
    public static Thread heartbeatThread;
    public static Thread pollingThread;
    public static Thread reloginThread;

    public static void stopAll() {
        if (heartbeatThread != null) {
            ((UserSyncThread) heartbeatThread).cancel();
        }
        if (reloginThread != null) {
            ((UserSyncThread) reloginThread).cancel();
        }
        if (pollingThread != null) {
            ((UserSyncThread) pollingThread).cancel();
        }
    }
}
