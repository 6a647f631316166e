package net.landezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import net.landezo.app.player.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part, as Android's system and React Native do it on a device: PlaybackService is bound
 * for the media browser, controllers see the session's state, transport calls reach the session's
 * callback, the device has an MP3 decoder, and AppPackage's modules are built and initialized on
 * the app's context.
 */
public class SessionHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    /**
     * Created but not started; tests call onStartCommand on it themselves when they need a start.
     */
    public final ServiceController<PlaybackService> service;
    /**
     * Filled from the module list after initialize, so JS-side calls made through it reach
     * initialized modules.
     */
    public final PlayerControl playerControl;

    public SessionHost() {
        // a new process: the libraries' singletons start afresh
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The decoder is registered before the service is created, so the player the service
        // builds can find an MP3 decoder.
        addMp3Decoder();
        // The service is registered for binding before the modules are initialized, so any bind to
        // PlaybackService during initialize reaches this instance.
        service = bindService();
        List<NativeModule> modules = new AppPackage().createNativeModules(reactContext);
        for (NativeModule module : modules)
            module.initialize();
        // Assumes PlayerControl is the first module AppPackage returns; any other order ends in a
        // ClassCastException here.
        playerControl = (PlayerControl) modules.get(0);
        // Lets main-looper work queued by initialize, such as service connections, run before a
        // test starts.
        idle(Duration.ofMillis(100));
    }

    /** The device's MP3 decoder: it takes each frame and gives a frame's length of silent PCM. */
    private static void addMp3Decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        // Advertises a non-encoder under the name "mp3.decoder" whose capabilities list
        // audio/mpeg, so codec queries for MP3 find it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).build()).build());
        // The two numbers are the buffer sizes of Robolectric's CodecConfig; the lambda turns each
        // input buffer into one output buffer.
        ShadowMediaCodec.addDecoder("mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 4608, (in, out) -> {
            // Moving the position to the limit marks the whole input as consumed.
            in.position(in.limit());
            // A new byte array is all zeros, so every remaining output byte is silent PCM.
            out.put(new byte[out.remaining()]);
        }));
        // ExoPlayer caches decoder lookups in static state; clearing the cache lets it see the
        // decoder just added, even if an earlier test in the same JVM looked before.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private ServiceController<PlaybackService> bindService() {
        // Only onCreate runs here; onStartCommand is left to the tests.
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
        // onBind runs once with the media browser service action, and that one binder is handed to
        // every later bindService call for the component, which is how MediaBrowserCompat
        // connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                controller.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        return controller;
    }

    /** A station as the JS screens hand it to PlayerControl. */
    public static JavaOnlyMap station(int id, String streamUrl) {
        // For example, station(6, url) gives the name "Radio 6", which ReactViewsTest expects back
        // in its view event.
        return JavaOnlyMap.of("id", id, "status", 0, "name", "Radio " + id, "streamType", 0, "streamUrl", streamUrl);
    }

    /** Lets {@code duration} of looper time pass, giving the player's threads real time on the way. */
    public static void idle(Duration duration) {
        // Time moves in 50 ms steps, so a duration is rounded up to the next multiple of 50: 10 ms
        // still runs one step, and 3 s runs 60 steps.
        for (long ms = 0; ms < duration.toMillis(); ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The 10 ms of real sleep in each step lets the player's own threads run; 3 s of
                // looper time costs about 600 ms of real time.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The payloads of the JS side's "player" events named {@code event}, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> events(String event) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object[] call : reactContext.jsCalls) {
            // Only calls whose first element is "player" count; the second element is read as a
            // map holding "event" and "payload".
            if ("player".equals(call[0]) && event.equals(((Map<String, Object>) call[1]).get("event")))
                result.add((Map<String, Object>) ((Map<String, Object>) call[1]).get("payload"));
        }
        return result;
    }

    /**
     * Lists the "state" values of state events with consecutive repeats collapsed: payload states
     * A, A, B, A give [A, B, A].
     */
    public List<Object> states() {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> payload : events("state"))
            if (result.isEmpty() || !payload.get("state").equals(result.get(result.size() - 1)))
                result.add(payload.get("state"));
        return result;
    }

    /**
     * Finds the session by token, then reads the real session's mCallback field, and from that
     * holder its own mCallback field, which is the callback the app set. It returns null if no
     * session matches or no callback is set.
     */
    static MediaSession.Callback callbackOf(MediaSession.Token token) {
        for (MediaSession session : SystemSession.sessions)
            if (session.getSessionToken().equals(token)) {
                Object handler = ReflectionHelpers.getField(session, "mCallback");
                return handler == null ? null : ReflectionHelpers.getField(handler, "mCallback");
            }
        return null;
    }

    /** The system's session record: hands state changes to the session's controllers. */
    @Implements(MediaSession.class)
    public static class SystemSession extends ShadowMediaSession {
        /**
         * Static, so it outlives one SessionHost; reset empties it between tests.
         */
        static final List<MediaSession> sessions = new ArrayList<>();
        @RealObject
        MediaSession session;

        /**
         * Also clears the controller list, so controllers from an earlier test are never notified
         * of a new session's changes.
         */
        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            sessions.clear();
            SystemController.all.clear();
        }

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Newest sessions go first, so callbackOf and controller priming check the latest
            // session before older ones.
            sessions.add(0, session);
        }

        /** The system sets the caller while it dispatches to the callback: here the app itself. */
        @Implementation
        protected MediaSessionManager.RemoteUserInfo getCurrentControllerInfo() {
            return new MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(),
                    Process.myPid(), Process.myUid());
        }

        /**
         * The latest metadata, state and activity are kept here so a controller created later can
         * be primed with them.
         */
        MediaMetadata metadata;
        PlaybackState state;
        PendingIntent activity;

        @Implementation
        protected void setSessionActivity(PendingIntent activity) {
            this.activity = activity;
            // Pushes the activity to every controller created for this session's token.
            for (SystemController controller : SystemController.controllers(session.getSessionToken()))
                controller.setSessionActivity(activity);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            for (SystemController controller : SystemController.controllers(session.getSessionToken()))
                controller.executeOnMetadataChanged(metadata);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            // Also writes the state into the real session's own field, so code that reads the real
            // object sees the same state as the controllers.
            ReflectionHelpers.setField(session, "mPlaybackState", state);
            this.state = state;
            for (SystemController controller : SystemController.controllers(session.getSessionToken()))
                controller.executeOnPlaybackStateChanged(state);
        }
    }

    @Implements(MediaController.class)
    public static class SystemController extends ShadowMediaController {
        static final List<SystemController> all = new ArrayList<>();
        /**
         * Set in the constructor; controllers and callbackOf match on it.
         */
        MediaSession.Token token;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            this.token = token;
            all.add(this);
            for (MediaSession session : SystemSession.sessions)
                if (session.getSessionToken().equals(token)) {
                    SystemSession record = Shadow.extract(session);
                    setMetadata(record.metadata);
                    setPlaybackState(record.state);
                    setSessionActivity(record.activity);
                }
        }

        /**
         * A linear scan over every controller ever made since the last reset, returned in creation
         * order.
         */
        static List<SystemController> controllers(MediaSession.Token token) {
            List<SystemController> result = new ArrayList<>();
            for (SystemController controller : all)
                if (controller.token.equals(token))
                    result.add(controller);
            return result;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            // The key event is wrapped in an ACTION_MEDIA_BUTTON intent, and the callback's
            // onMediaButtonEvent result is passed back as the dispatch result.
            return callbackOf(token).onMediaButtonEvent(
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
        }
    }

    /** Delivers each transport call to the session's callback, as the system does. */
    @Implements(MediaController.TransportControls.class)
    public static class SystemTransport extends ShadowTransportControls {
        // the session's handler hands on Message.getData(): never null
        private static Bundle orEmpty(Bundle extras) {
            return extras == null ? new Bundle() : extras;
        }

        private MediaSession.Callback callback() {
            // "this$0" is the hidden outer-instance field of the inner TransportControls class; it
            // leads to the owning controller, whose token picks the session.
            MediaController controller = ReflectionHelpers.getField(realTransportControls, "this$0");
            return callbackOf(controller.getSessionToken());
        }

        @Override @Implementation protected void play() { callback().onPlay(); }
        @Override @Implementation protected void pause() { callback().onPause(); }
        @Override @Implementation protected void stop() { callback().onStop(); }
        @Override @Implementation protected void seekTo(long pos) { callback().onSeekTo(pos); }
        @Override @Implementation protected void skipToNext() { callback().onSkipToNext(); }
        @Override @Implementation protected void skipToPrevious() { callback().onSkipToPrevious(); }
        @Override @Implementation protected void setRating(Rating rating) { callback().onSetRating(rating); }
        @Override @Implementation protected void playFromSearch(String query, Bundle extras) {
            callback().onPlayFromSearch(query, orEmpty(extras));
        }
        @Override @Implementation protected void sendCustomAction(String action, Bundle args) {
            callback().onCustomAction(action, orEmpty(args));
        }
        @Implementation protected void playFromMediaId(String mediaId, Bundle extras) {
            callback().onPlayFromMediaId(mediaId, orEmpty(extras));
        }
        @Implementation protected void prepareFromMediaId(String mediaId, Bundle extras) {
            callback().onPrepareFromMediaId(mediaId, orEmpty(extras));
        }
    }
}
