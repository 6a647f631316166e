package com.renvezo.radiobox.alarm;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import b.m.m.b0;
import b.m.m.h;
import b.m.m.p;
import b.m.m.w;

import com.crashlytics.android.Crashlytics;

import pe.radiomiraflores.android.R;

/**
 * Playback controller for a remote MediaRouter route.
 */

public class MediaRouterPlayerImpl extends b0.h
    implements PlaybackController {

    private final Context context;
    private final p.i route;
    private final MediaMetadataCompat metadata;
    private final String mediaId;

    private b0 castSession;

    private Listener listener;
    private String url;

    public MediaRouterPlayerImpl(Context context, p.i route, MediaMetadataCompat metadata, String mediaId) {
        this.context = context;
        this.route = route;
        this.metadata = metadata;
        this.mediaId = mediaId;
    }

    /**
     * Initialize cast session.
     */
    private b0 createSession(final String url) {
        final b0 session = new b0(context, route);
        if (!session.b()) {
            log(Log.VERBOSE, "_createPlayer: does not support remote playback");
            if (listener != null)
                listener.onStateChanged(PlaybackState.ERROR, 0, 0);
            return null;
        }

        session.a(this);
        session.a((message, sessionState) -> log(Log.VERBOSE, "onMessageReceived: " + message + "; " + sessionState));

        if (session.c()) {
            log(Log.VERBOSE, "_createPlayer.startSession");
            session.d(null, new b0.g() {
                @Override
                public void a(Bundle data, String sessionId, w sessionStatus) {
                    super.a(data, sessionId, sessionStatus);
                    log(Log.VERBOSE, "startSession.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                    playItem(session, url, mediaId);
                }

                @Override
                public void a(String sessionId, int error, Bundle data) {
                    super.a(sessionId, error, data);
                    log(Log.VERBOSE, "startSession.onError: " + sessionId + "; code " + error);
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.ERROR, 0, 0);
                }
            });
        } else {
            playItem(session, url, mediaId);
        }
        return session;
    }

    @Override
    public void pause() {
        final b0 session = castSession;
        if (session != null) {
            if (session.a()) {
                castSession.b(null, new b0.g() {
                    @Override
                    public void a(Bundle data, String sessionId, w sessionStatus) {
                        super.a(data, sessionId, sessionStatus);
                        log(Log.VERBOSE, "pause.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                    }

                    @Override
                    public void a(String sessionId, int error, Bundle data) {
                        super.a(sessionId, error, data);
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
        if (castSession.a()) {
            castSession.a(null, new b0.g() {
                @Override
                public void a(Bundle data, String sessionId, w sessionStatus) {
                    super.a(data, sessionId, sessionStatus);
                    log(Log.VERBOSE, "endSession.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                }

                @Override
                public void a(String sessionId, int error, Bundle data) {
                    super.a(sessionId, error, data);
                    log(Log.VERBOSE, "endSession.onError: " + sessionId + "; code " + error);
                }
            });
        }
        castSession.d();
        castSession = null;
    }

    @Override
    public void play() {
        final b0 session = castSession;
        if (session != null && session.a()) {
            castSession.c(null, new b0.g() {
                @Override
                public void a(Bundle data, String sessionId, w sessionStatus) {
                    super.a(data, sessionId, sessionStatus);
                    log(Log.VERBOSE, "resume.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                }

                @Override
                public void a(String sessionId, int error, Bundle data) {
                    super.a(sessionId, error, data);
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
        stop();
        this.url = streamUrl;
        castSession = createSession(url);
    }

    @Override
    public void b(String sessionId) {
        super.b(sessionId);
    }

    @Override
    public void a(Bundle data, String sessionId, w sessionStatus, String itemId, h itemStatus) {
        super.a(data, sessionId, sessionStatus, itemId, itemStatus);
        log(Log.VERBOSE, "onItemStatusChanged: " + sessionId + "; sessionStatus " + sessionStatus + "; itemId " + itemId + "; itemStatus " + itemStatus);
        dispatchItemStatus(itemStatus);
    }

    @Override
    public void a(Bundle data, String sessionId, w sessionStatus) {
        super.a(data, sessionId, sessionStatus);
        log(Log.VERBOSE, "onSessionStatusChanged: " + sessionId + "; sessionStatus " + sessionStatus);
        if (sessionStatus.b() != 0) {
            if (castSession != null) {
                castSession.d();
                castSession = null;
            }
            if (listener != null)
                listener.onStateChanged(PlaybackState.STOPPED, 0, 0);
        }
    }

    private void dispatchItemStatus(h itemStatus) {
        final long position = itemStatus.b();
        final long duration = itemStatus.a();
        switch (itemStatus.d()) {
            case 0:
            case 3:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.LOADING, position, duration);
                break;
            case 1:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.PLAYING, position, duration);
                break;
            case 2:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.PAUSED, position, duration);
                break;
            case 4:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ENDED, position, duration);
                break;
            case 5:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.STOPPED, position, duration);
                break;
            case 6:
            case 7:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ERROR, 0, 0);
                break;
            default:
                log(Log.INFO, "_onStateChanged: unknown state: " + itemStatus.d());
        }
    }

    @Override
    public void seekTo(long position) { }

    @Override
    public void setVolume(float volume) { }

    private void playItem(b0 session, String url, String mediaId) {
        final Bundle metadata;
        if (this.metadata != null) {
            metadata = new Bundle();
            metadata.putString("android.media.metadata.ALBUM_TITLE", context.getString(R.string.APP_NAME));
            metadata.putString("android.media.metadata.TITLE", this.metadata.d("android.media.metadata.DISPLAY_SUBTITLE"));
            metadata.putString("android.media.metadata.ALBUM_ARTIST", this.metadata.d("android.media.metadata.TITLE"));
            metadata.putString("android.media.metadata.ARTIST", this.metadata.d("android.media.metadata.TITLE"));
            metadata.putString("android.media.metadata.ARTWORK_URI", this.metadata.d("android.media.metadata.DISPLAY_ICON_URI"));
        } else {
            metadata = null;
        }
        session.a(Uri.parse(url), mediaId, metadata, 0L, null, new b0.e_2() {
            @Override
            public void a(Bundle data, String sessionId, w sessionStatus, String itemId, h itemStatus) {
                super.a(data, sessionId, sessionStatus, itemId, itemStatus);
                log(Log.VERBOSE, "play.onResult: " + sessionId + "; sessionStatus " + sessionStatus + "; itemId " + itemId + "; itemStatus " + itemStatus);
                dispatchItemStatus(itemStatus);
            }

            @Override
            public void a(String sessionId, int error, Bundle data) {
                super.a(sessionId, error, data);
                log(Log.VERBOSE, "play.onError: " + sessionId + "; code " + error);
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ERROR, 0, 0);
            }
        });
    }

    private static void log(int level, String message) {
        Crashlytics.log(level, "MediaRouterPayerImpl", message);
    }

}
