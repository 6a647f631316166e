/*
 * Queues intents through JobIntentService and hands each one, on a background thread, to a
 * WorkerService built in onCreate.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import net.landezo.app.WorkerService;

public class JobService extends JobIntentService {

    private WorkerService dispatcher;

    public static void enqueue(Context context, Intent intent) {
        try {
            JobIntentService.enqueueWork(context, JobService.class, 47, intent);
        }
        catch (SecurityException e) {
            Log.w("JobService", e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dispatcher = new WorkerService(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        dispatcher.onHandleWork(intent);
    }
}
