// Stand-in for a cast device on the network (the host's part): a MediaRouteProvider that publishes
// one remote-playback route and answers RemotePlaybackClient's requests as a receiver would.
package net.landezo.cast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastDeviceProvider extends MediaRouteProvider {
    public static final String ROUTE_ID = "cast-device";

    /** Every request the device received, oldest first. */
    public final List<Intent> requests = new CopyOnWriteArrayList<>();

    private String sessionId;
    private int sessionCount;
    private PendingIntent sessionReceiver;
    private String itemId;
    private PendingIntent itemReceiver;
    private int itemState = MediaItemStatus.PLAYBACK_STATE_PENDING;

    /** {@code remotePlayback} false: the route manages sessions but plays nothing. */
    public CastDeviceProvider(Context context, boolean remotePlayback) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        for (String action : new String[]{MediaControlIntent.ACTION_START_SESSION,
                MediaControlIntent.ACTION_GET_SESSION_STATUS, MediaControlIntent.ACTION_END_SESSION})
            filter.addAction(action);
        MediaRouteDescriptor.Builder route = new MediaRouteDescriptor.Builder(ROUTE_ID, "Cast device")
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);
        if (remotePlayback) {
            IntentFilter play = new IntentFilter(MediaControlIntent.ACTION_PLAY);
            play.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            play.addDataScheme("http");
            try {
                play.addDataType("audio/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            IntentFilter control = new IntentFilter();
            control.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            for (String action : new String[]{MediaControlIntent.ACTION_SEEK, MediaControlIntent.ACTION_PAUSE, MediaControlIntent.ACTION_RESUME,
                    MediaControlIntent.ACTION_STOP, MediaControlIntent.ACTION_GET_STATUS})
                control.addAction(action);
            route.addControlFilter(play).addControlFilter(control);
        }
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route.build()).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return ROUTE_ID.equals(routeId) ? new Controller() : null;
    }

    /** The device's own end of the session, as when its user closes the app on the TV. */
    public void endSessionOnDevice() {
        update(sessionReceiver, MediaSessionStatus.SESSION_STATE_ENDED);
        sessionId = null;
    }

    private void update(PendingIntent receiver, int sessionState) {
        if (receiver == null)
            return;
        Intent update = new Intent();
        update.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        update.putExtra(MediaControlIntent.EXTRA_SESSION_STATUS, sessionStatus(sessionState));
        if (receiver == itemReceiver) {
            update.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
            update.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS, new MediaItemStatus.Builder(itemState).build().asBundle());
        }
        try {
            receiver.send(getContext(), 0, update);
        } catch (PendingIntent.CanceledException ignored) {
            // the client is gone
        }
    }

    private static Bundle sessionStatus(int state) {
        return new MediaSessionStatus.Builder(state).build().asBundle();
    }

    private class Controller extends RouteController {
        @Override
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            requests.add(intent);
            String action = intent.getAction();
            Bundle result = new Bundle();
            // Any request other than ACTION_START_SESSION that lacks the current session id gets
            // an error here. That includes ACTION_PLAY, which under MediaControlIntent starts a
            // new session when no session id is given.
            if (MediaControlIntent.ACTION_START_SESSION.equals(action)) {
                sessionId = "session-" + ++sessionCount;
                sessionReceiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_SESSION_STATUS_UPDATE_RECEIVER);
            } else if (!intent.hasExtra(MediaControlIntent.EXTRA_SESSION_ID)
                    || !intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID).equals(sessionId)) {
                callback.onError("no such session", null);
                return true;
            } else if (MediaControlIntent.ACTION_PLAY.equals(action)) {
                itemId = sessionId + "-item";
                itemReceiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);
                itemState = MediaItemStatus.PLAYBACK_STATE_PLAYING;
            } else if (MediaControlIntent.ACTION_PAUSE.equals(action)) {
                itemState = MediaItemStatus.PLAYBACK_STATE_PAUSED;
            } else if (MediaControlIntent.ACTION_RESUME.equals(action)) {
                itemState = MediaItemStatus.PLAYBACK_STATE_PLAYING;
            } else if (MediaControlIntent.ACTION_STOP.equals(action)) {
                itemState = MediaItemStatus.PLAYBACK_STATE_CANCELED;
            }
            int sessionState = MediaControlIntent.ACTION_END_SESSION.equals(action)
                    ? MediaSessionStatus.SESSION_STATE_ENDED : MediaSessionStatus.SESSION_STATE_ACTIVE;
            result.putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
            result.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS, sessionStatus(sessionState));
            if (MediaControlIntent.ACTION_PLAY.equals(action)) {
                result.putString(MediaControlIntent.EXTRA_ITEM_ID, itemId);
                result.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, new MediaItemStatus.Builder(itemState).build().asBundle());
            } else if (itemReceiver != null && !MediaControlIntent.ACTION_END_SESSION.equals(action)) {
                update(itemReceiver, sessionState);
            }
            if (sessionState == MediaSessionStatus.SESSION_STATE_ENDED)
                sessionId = null;
            callback.onResult(result);
            return true;
        }
    }
}
