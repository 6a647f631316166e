/*
 * Forwards the extras of the launching intent, and of each later intent, as a local ACTION_VIEW
 * broadcast, so listeners in the same process get them whether the activity was just created or
 * already running.
 */
package net.landezo.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MainActivity extends AppReactPackage {
    public static final String ACTION_VIEW = "net.landezo.app.MainActivity.ACTION_VIEW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatchView(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dispatchView(intent);
    }

    // hands the station that PlaybackService put on the intent to PlayerControl
    private void dispatchView(Intent intent) {
        // An intent without extras is not forwarded, so a plain launcher start broadcasts nothing.
        if (intent == null || intent.getExtras() == null)
            return;
        Intent view = new Intent(ACTION_VIEW);
        view.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(view);
    }
}
