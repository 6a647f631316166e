/*
 * Runs background work described by an Intent built with the static factory methods. Each factory
 * sets an action string and extras under keys private to this class, and onHandleWork reads the
 * action back to choose the job. A ping job logs an analytics event through the application
 * object, then sends an HTTP request to the given URL and logs any status other than 200 or 202.
 * An SQLiteFullException raised during the work is reported by a long toast, posted through a
 * Handler created at construction.
 */
package net.landezo.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WorkerService extends ContextWrapper {
    private static final String ACTION_TOGGLE_STARRED = "net.landezo.app.Worker.ACTION_TOGGLE_STARRED";
    private static final String KEY_STATION_ID = "net.landezo.app.Worker.KEY_STATION_ID";
    private static final String KEY_STARRED_FLAG = "net.landezo.app.Worker.KEY_STARRED_FLAG";
    private static final String ACTION_PING = "net.landezo.app.Worker.ACTION_PING";
    private static final String KEY_PING_URL = "net.landezo.app.Worker.KEY_PING_URL";

    /**
     * The extras are stored as an int and a boolean, so a reader must use getIntExtra and
     * getBooleanExtra with these same keys.
     */
    public static Intent createToggleStarredIntent(int stationId, boolean starred) {
        Intent intent = new Intent(ACTION_TOGGLE_STARRED);
        intent.putExtra(KEY_STATION_ID, stationId);
        intent.putExtra(KEY_STARRED_FLAG, starred);
        return intent;
    }

    public static Intent createPingIntent(String url) {
        Intent intent = new Intent(ACTION_PING);
        intent.putExtra(KEY_PING_URL, url);
        return intent;
    }


    private final Handler handler;
    private final LandeZoApplication application;

    public WorkerService(Context context) {
        super(context);
        // The no-argument Handler binds to the looper of the constructing thread, and that is the
        // thread where the toast in onHandleWork is shown.
        handler = new Handler();
        // The cast succeeds only when the application context is a LandeZoApplication; otherwise
        // construction throws ClassCastException.
        application = (LandeZoApplication) getApplicationContext();
    }

    public void onHandleWork(Intent intent) {
        String action = intent.getAction();
        Log.d("Worker", "onHandleWork: " + action + "; " + intent.getExtras());
        if (action == null)
            return;

        try {
            switch (action) {
                case ACTION_PING:
                    pingStation(intent.getStringExtra(KEY_PING_URL));
                    break;
            }
        } catch (SQLiteFullException e) {
            Log.w("Worker", e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "No space left on Device!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void pingStation(final String url) {
        Log.v("Worker", "_pingStation: " + url);

        final Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("content_type", "ping");
        analyticsBundle.putString("item_id", "ping");
        application.getFirebaseAnalytics().logEvent("select_content", analyticsBundle);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);

            // Redirects are not followed, so a 3xx answer comes back as the status and is logged
            // below rather than followed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);

            // Connects and sends the request here. A timeout or network failure goes to the
            // IOException handler, and the finally block disconnects in every case.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK ||
                    status == HttpURLConnection.HTTP_ACCEPTED) {
                return;
            }

            String message = status + " " + connection.getResponseMessage();
            Log.i("Worker", "_pingStation: " + message);
        } catch (IOException e) {
            Log.w("Worker", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
