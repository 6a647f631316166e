/*
 * Plays a stream URL on a remote MediaRouter route through a RemotePlaybackClient and maps remote
 * session and item status into PlaybackController listener events. load(), and play() when no
 * session is active, build a new client with createSession, which checks route support, starts a
 * session where the route manages sessions, then asks the route to play the URL with metadata
 * taken from the supplied MediaMetadataCompat. Item status from the play result and from status
 * callbacks goes through dispatchItemStatus; a session that leaves the active state releases the
 * client and reports STOPPED. Seeking and volume changes do nothing.
 */
package com.renvezo.radiobox.alarm;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.crashlytics.android.Crashlytics;

import pe.radiomiraflores.android.R;

/**
 * Playback controller for a remote MediaRouter route.
 */

public class MediaRouterPlayerImpl extends RemotePlaybackClient.StatusCallback
    implements PlaybackController {

    private final Context context;
    private final MediaRouter.RouteInfo route;
    /**
     * Source of the remote item's titles and artwork; when null, playItem sends no metadata.
     */
    private final MediaMetadataCompat metadata;
    private final String mimeType;

    /**
     * Current client; null before load, after stop(), when the route cannot play remotely, or
     * after the session stops being active.
     */
    private RemotePlaybackClient castSession;

    private Listener listener;
    /**
     * Last URL passed to load(); play() rebuilds the client from it when no session is active.
     */
    private String url;

    public MediaRouterPlayerImpl(Context context, MediaRouter.RouteInfo route, MediaMetadataCompat metadata, String mimeType) {
        this.context = context;
        this.route = route;
        this.metadata = metadata;
        this.mimeType = mimeType;
    }

    /**
     * Initialize cast session.
     */
    private RemotePlaybackClient createSession(final String url) {
        // Returns null and reports ERROR when the route lacks remote playback; callers assign the
        // result directly, so castSession becomes null in that case.
        final RemotePlaybackClient session = new RemotePlaybackClient(context, route);
        if (!session.isRemotePlaybackSupported()) {
            log(Log.VERBOSE, "_createPlayer: does not support remote playback");
            session.release();
            if (listener != null)
                listener.onStateChanged(PlaybackState.ERROR, 0, 0);
            return null;
        }

        // Session and item status changes for this client are delivered to this object's
        // overrides.
        session.setStatusCallback(this);
        session.setOnMessageReceivedListener((message, sessionState) -> log(Log.VERBOSE, "onMessageReceived: " + message + "; " + sessionState));

        // With session management the item is played only after startSession succeeds; otherwise
        // playback is requested at once.
        if (session.isSessionManagementSupported()) {
            log(Log.VERBOSE, "_createPlayer.startSession");
            session.startSession(null, new RemotePlaybackClient.SessionActionCallback() {
                @Override
                public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                    super.onResult(data, sessionId, sessionStatus);
                    log(Log.VERBOSE, "startSession.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                    // Uses the local session, since castSession is assigned only after
                    // createSession returns.
                    playItem(session, url, mimeType);
                }

                @Override
                public void onError(String sessionId, int error, Bundle data) {
                    super.onError(sessionId, error, data);
                    log(Log.VERBOSE, "startSession.onError: " + sessionId + "; code " + error);
                    // A failed session start reports ERROR but leaves the client in castSession,
                    // so stop() can still release it.
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.ERROR, 0, 0);
                }
            });
        } else {
            playItem(session, url, mimeType);
        }
        return session;
    }

    @Override
    public void pause() {
        // Local copy of the field checked for null before the pause request is issued.
        final RemotePlaybackClient session = castSession;
        if (session != null) {
            // Without an active session there is nothing to pause, so the client is released and
            // STOPPED is reported.
            if (session.hasSession()) {
                castSession.pause(null, new RemotePlaybackClient.SessionActionCallback() {
                    @Override
                    public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                        super.onResult(data, sessionId, sessionStatus);
                        log(Log.VERBOSE, "pause.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                    }

                    @Override
                    public void onError(String sessionId, int error, Bundle data) {
                        super.onError(sessionId, error, data);
                        log(Log.VERBOSE, "pause.onError: " + sessionId + "; code " + error);
                        if (listener != null)
                            listener.onStateChanged(PlaybackState.ERROR, 0, 0);
                    }
                });
            } else {
                stop();
                if (listener != null)
                    listener.onStateChanged(PlaybackState.STOPPED, 0, 0);
            }
        }
    }

    @Override
    public void stop() {
        if (castSession == null)
            return;
        // Ending the session is asynchronous and its callbacks only log; the client is released
        // right after without waiting for the result.
        if (castSession.hasSession()) {
            castSession.endSession(null, new RemotePlaybackClient.SessionActionCallback() {
                @Override
                public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                    super.onResult(data, sessionId, sessionStatus);
                    log(Log.VERBOSE, "endSession.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                }

                @Override
                public void onError(String sessionId, int error, Bundle data) {
                    super.onError(sessionId, error, data);
                    log(Log.VERBOSE, "endSession.onError: " + sessionId + "; code " + error);
                }
            });
        }
        // Released whether or not a session existed, and cleared so the null checks elsewhere skip
        // it.
        castSession.release();
        castSession = null;
    }

    @Override
    public void play() {
        final RemotePlaybackClient session = castSession;
        // Resumes an existing session; otherwise releases any client and builds a new one from
        // url, which starts playback from the beginning.
        if (session != null && session.hasSession()) {
            castSession.resume(null, new RemotePlaybackClient.SessionActionCallback() {
                @Override
                public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                    super.onResult(data, sessionId, sessionStatus);
                    log(Log.VERBOSE, "resume.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                }

                @Override
                public void onError(String sessionId, int error, Bundle data) {
                    super.onError(sessionId, error, data);
                    log(Log.VERBOSE, "resume.onError: " + sessionId + "; code " + error);
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.ERROR, 0, 0);
                }
            });
        } else {
            stop();
            castSession = createSession(url);
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void load(String streamUrl) {
        // Releases the previous client first so only one is active at a time.
        stop();
        this.url = streamUrl;
        castSession = createSession(url);
    }

    @Override
    public void onSessionChanged(String sessionId) {
        super.onSessionChanged(sessionId);
    }

    @Override
    public void onItemStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
        super.onItemStatusChanged(data, sessionId, sessionStatus, itemId, itemStatus);
        log(Log.VERBOSE, "onItemStatusChanged: " + sessionId + "; sessionStatus " + sessionStatus + "; itemId " + itemId + "; itemStatus " + itemStatus);
        dispatchItemStatus(itemStatus);
    }

    @Override
    public void onSessionStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
        super.onSessionStatusChanged(data, sessionId, sessionStatus);
        log(Log.VERBOSE, "onSessionStatusChanged: " + sessionId + "; sessionStatus " + sessionStatus);
        // Any session state other than active releases the client and reports STOPPED with zero
        // position and duration.
        if (sessionStatus.getSessionState() != MediaSessionStatus.SESSION_STATE_ACTIVE) {
            if (castSession != null) {
                castSession.release();
                castSession = null;
            }
            if (listener != null)
                listener.onStateChanged(PlaybackState.STOPPED, 0, 0);
        }
    }

    private void dispatchItemStatus(MediaItemStatus itemStatus) {
        // Position and duration come from the remote status and are passed with every state except
        // the error states, which send 0 and 0.
        final long position = itemStatus.getContentPosition();
        final long duration = itemStatus.getContentDuration();
        switch (itemStatus.getPlaybackState()) {
            // Pending and buffering both map to LOADING.
            case MediaItemStatus.PLAYBACK_STATE_PENDING:
            case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.LOADING, position, duration);
                break;
            case MediaItemStatus.PLAYBACK_STATE_PLAYING:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.PLAYING, position, duration);
                break;
            case MediaItemStatus.PLAYBACK_STATE_PAUSED:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.PAUSED, position, duration);
                break;
            case MediaItemStatus.PLAYBACK_STATE_FINISHED:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ENDED, position, duration);
                break;
            case MediaItemStatus.PLAYBACK_STATE_CANCELED:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.STOPPED, position, duration);
                break;
            // Invalidated and error both map to ERROR.
            case MediaItemStatus.PLAYBACK_STATE_INVALIDATED:
            case MediaItemStatus.PLAYBACK_STATE_ERROR:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ERROR, 0, 0);
                break;
            // Unknown states are only logged; the listener is not called.
            default:
                log(Log.INFO, "_onStateChanged: unknown state: " + itemStatus.getPlaybackState());
        }
    }

    @Override
    public void seekTo(long position) { }

    @Override
    public void setVolume(float volume) { }

    private void playItem(RemotePlaybackClient session, String url, String mimeType) {
        // Remote metadata is built from the local metadata: album title from the app name
        // resource, title from the display subtitle, both artist keys from the title, and artwork
        // from the display icon URI.
        final Bundle metadata;
        if (this.metadata != null) {
            metadata = new Bundle();
            metadata.putString("android.media.metadata.ALBUM_TITLE", context.getString(R.string.APP_NAME));
            metadata.putString("android.media.metadata.TITLE", this.metadata.getString("android.media.metadata.DISPLAY_SUBTITLE"));
            metadata.putString("android.media.metadata.ALBUM_ARTIST", this.metadata.getString("android.media.metadata.TITLE"));
            metadata.putString("android.media.metadata.ARTIST", this.metadata.getString("android.media.metadata.TITLE"));
            metadata.putString("android.media.metadata.ARTWORK_URI", this.metadata.getString("android.media.metadata.DISPLAY_ICON_URI"));
        } else {
            metadata = null;
        }
        // Plays from position 0 with no extras; the result's item status goes through
        // dispatchItemStatus so the listener gets the first state without waiting for a status
        // callback.
        session.play(Uri.parse(url), mimeType, metadata, 0L, null, new RemotePlaybackClient.ItemActionCallback() {
            @Override
            public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                super.onResult(data, sessionId, sessionStatus, itemId, itemStatus);
                log(Log.VERBOSE, "play.onResult: " + sessionId + "; sessionStatus " + sessionStatus + "; itemId " + itemId + "; itemStatus " + itemStatus);
                dispatchItemStatus(itemStatus);
            }

            @Override
            public void onError(String sessionId, int error, Bundle data) {
                super.onError(sessionId, error, data);
                log(Log.VERBOSE, "play.onError: " + sessionId + "; code " + error);
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ERROR, 0, 0);
            }
        });
    }

    private static void log(int level, String message) {
        // Writes to the Crashlytics log under a fixed tag, with level being an android.util.Log
        // priority constant.
        Crashlytics.log(level, "MediaRouterPlayerImpl", message);
    }

}
