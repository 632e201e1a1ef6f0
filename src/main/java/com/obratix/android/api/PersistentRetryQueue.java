/*
 * Holds items that still need retrying in an in-memory queue. The queue is written to a
 * SecurePreferences store after each change and reloaded by the constructor. A subclass defines
 * process, which returns true while an item still needs work. scheduleRetry runs it on a thread
 * pool up to five times, a minute apart, and removes the item once process returns false. enqueue
 * only saves an item; retryItem or flushAll start the attempts, and each attempt first waits for
 * SdkConfig to report its configuration loaded.
 */
package com.obratix.android.api;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obratix.android.utils.DeviceIdProvider;
import com.obratix.android.utils.SecurePreferences;
import com.obratix.android.utils.SerializeUtils;
import com.obratix.android.utils.SdkUtils;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;

/**
 * 定时重试的任务持久化存储到本地
 */
public abstract class PersistentRetryQueue {

    /**
     * Five core threads, twenty maximum, and a bounded queue of twenty. With all of them busy,
     * further retries are dropped; their items stay queued for the next flushAll.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 20, 60,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20),
            Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Guards reads and writes of the stored copy so that saving and loading never interleave.
     */
    private final Object lock = new Object();
    private final int maxRetries = 5;
    private final long retryDelayMs = 60 * 1000L;
    private SecurePreferences storage;
    /**
     * Duplicate checks and removal use equals, so item types need a matching equals for enqueue
     * and dequeue to find them.
     */
    private ConcurrentLinkedQueue pendingItems;
    /**
     * The name of the entry inside the store. It is set to verifyKey, while dbName names the store
     * itself.
     */
    private String storageKey = "";

    /**
     * Restores pending items saved under verifyKey in a store keyed by the device id. The device
     * id is fetched once if SdkConfig lacks it.
     */
    public PersistentRetryQueue(String dbName, String verifyKey) {
        storageKey = verifyKey;
        if (this.storage == null) {
            Context context = SdkUtils.getAppContext();
            String DEVICE_ID = com.obratix.android.model.SdkConfig.deviceId;
            if (TextUtils.isEmpty(DEVICE_ID)) {
                com.obratix.android.model.SdkConfig.deviceId = DeviceIdProvider.getInstance(context).getDeviceId();
                DEVICE_ID = com.obratix.android.model.SdkConfig.deviceId;
            }
            this.storage = new SecurePreferences(context.getApplicationContext(), dbName, DEVICE_ID, false);
        }
        // A null result starts an empty queue.
        pendingItems = (ConcurrentLinkedQueue) SerializeUtils.deserialize(readQueue());
        if (pendingItems == null) {
            pendingItems = new ConcurrentLinkedQueue<>();
        }
    }

    public void enqueue(Object item) {
        // Null and duplicates are ignored. A new item is saved at once but is not processed until
        // retryItem or flushAll.
        if (item != null && !pendingItems.contains(item)) {
            pendingItems.add(item);
            persistQueue();
        }
    }

    public void retryItem(Object item) {
        // Only items already in the queue are retried, and the first attempt waits a full retry
        // delay.
        if (item != null && pendingItems.contains(item)) {
            scheduleRetry(item, false);
        }
    }

    private void persistQueue() {
        synchronized (lock) {
            // An empty queue deletes the entry instead of storing an empty serialized queue.
            if (pendingItems.size() == 0) {
                storage.remove(storageKey);
            } else {
                storage.put(storageKey, SerializeUtils.serialize(pendingItems));
            }
        }
    }

    private String readQueue() {
        String result = null;
        synchronized (lock) {
            result = storage.getString(storageKey);
        }
        return result;
    }

    private void scheduleRetry(final Object item, final boolean flushed) {
        if (item == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 等待SDK配置加载完毕
                while (!SdkConfig.configLoaded) {
                    // Polls every half second with no time limit. Until the configuration loads,
                    // each waiting task keeps its pool thread.
                    SystemClock.sleep(500);
                }
                boolean needRetry = true;
                // Example: from flushAll, the first process call runs at once and the next four
                // follow at one-minute gaps, about four minutes in all. From retryItem, each of
                // the five attempts waits a minute first, about five minutes.
                boolean skipDelay = flushed;
                // If all five attempts still need a retry, the item stays queued and saved until
                // the next flushAll or retryItem.
                for (int i = 0; i < maxRetries; i++) {
                    if (!needRetry) {
                        break;
                    }
                    try {
                        if (!skipDelay) {
                            SystemClock.sleep(retryDelayMs);
                        }
                        // An exception leaves needRetry true, so the failed attempt counts as one
                        // of the five and the next attempt follows.
                        needRetry = process(item);
                        if (needRetry == false) {
                            dequeue(item);
                        }
                    } catch (ObraTixExceptionCode e) {
                        // do nothing
                    } catch (IOException e) {
                        // do nothing
                    } catch (HttpException e) {
                        // do nothing
                    } finally {
                        skipDelay = false;
                    }
                }
            }
        });
    }


    /**
     * Return true to keep the item for another attempt, false once it is done. A thrown exception
     * also counts as needing another attempt.
     */
    public abstract boolean process(Object item) throws ObraTixExceptionCode, IOException, HttpException;

    public void dequeue(Object item) {
        if (item != null && pendingItems.contains(item)) {
            pendingItems.remove(item);
            persistQueue();
        }
    }

    public void flushAll() {
        // The queue's iterator tolerates removals while it runs, so retries that finish can
        // dequeue items during the flush.
        for (Object item : pendingItems) {
            scheduleRetry(item, true);
        }
    }

}
