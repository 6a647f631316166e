package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvezo.radiobox.util.JobWorkService;
import net.landezo.app.WorkerService;

public class JobService extends com.renvezo.radiobox.util.JobWorkService {

    private WorkerService dispatcher;

    public static void enqueue(Context context, Intent intent) {
        try {
            JobWorkService.enqueueWork(context, JobService.class, 47, intent);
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
