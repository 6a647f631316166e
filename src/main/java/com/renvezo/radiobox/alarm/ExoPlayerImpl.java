/*
 * Plays one progressive audio stream through a locally built ExoPlayer and turns its callbacks
 * into PlaybackController listener events. load() and play() release any existing player and build
 * a new one with createPlayer, which registers this object as both player listener and media
 * source event listener, so state, timeline and load-error callbacks all come back here. Source
 * errors cause one full rebuild, while load errors during buffering are counted up to 25 before
 * playback is stopped. The player, renderer, retry counter and retrying flag are shared by these
 * paths and reset when a new player is built.
 */
package com.renvezo.radiobox.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Playback controller for the audio component.
 */
public class ExoPlayerImpl implements PlaybackController, Player.Listener, MediaSourceEventListener {
    private static final String TAG = "ExoPlayerImpl";

    private final Context context;

    /**
     * Current player; null before the first load and after stop(), which is why the public methods
     * and callbacks check it before use.
     */
    private ExoPlayer player;
    /**
     * The only renderer given to the player, kept so setVolume can address volume messages to it;
     * replaced together with the player on every createPlayer call.
     */
    private MediaCodecAudioRenderer renderer;
    /**
     * Read only inside createPlayer, so changing it affects the next player that is built, not the
     * one already playing.
     */
    private boolean useDefaultDataSource;

    /**
     * Load errors counted while buffering; zeroed when a player is built and on every state change
     * other than buffering, and compared with 25 in onLoadError.
     */
    private int retryCount;
    /**
     * Last URL passed to load(); play() and the source-error rebuild both recreate the player from
     * it.
     */
    private String streamUrl;
    /**
     * Set once a source-error rebuild has happened so a second source error reports ERROR instead
     * of rebuilding again; load() and play() clear it.
     */
    private boolean retrying;

    /**
     * Reused by hasWindow so each query fills the same object instead of allocating a window.
     */
    private final Timeline.Window window = new Timeline.Window();
    /**
     * Base name handed to Util.getUserAgent when the data source factory is built.
     */
    private String userAgent = "LandeZo";
    /**
     * createPlayer throws IllegalArgumentException when this is HLS, so only NORMAL streams reach
     * a media source.
     */
    private StreamType streamType = StreamType.NORMAL;
    private Listener listener;

    public enum StreamType {
        NORMAL, HLS
    }

    public ExoPlayerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Check the current timeline window; false if the timeline is empty.
     */
    private boolean hasWindow() {
        final Timeline timeline = player.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            timeline.getWindow(player.getCurrentMediaItemIndex(), window);
            // The result is the window's seekable flag, so a non-empty timeline whose current
            // window cannot seek also yields false; callers need a non-null player.
            return window.isSeekable;
        }
        return false;
    }

    /**
     * Start playing the audio stream.
     */
    @Override
    public void play() {
        // Resumes in place only when the current window is seekable; with no player, an empty
        // timeline or an unseekable window the old player is discarded and rebuilt from streamUrl,
        // and nothing happens if streamUrl is empty.
        if (player != null && hasWindow()) {
            player.setPlayWhenReady(true);
        } else if (!TextUtils.isEmpty(streamUrl)) {
            stop();
            // A rebuild asked for by the caller makes the single automatic source-error retry
            // available again.
            retrying = false;
            player = createPlayer(streamUrl);
        }
    }

    /**
     * Pause playback; if there is nothing to pause, stop and report it.
     */
    @Override
    public void pause() {
        if (player != null) {
            // With no player at all, pause does nothing and no event is sent.
            if (hasWindow()) {
                player.setPlayWhenReady(false);
            } else {
                // Without a seekable window the player is released instead of paused, so the
                // listener receives STOPPED here rather than PAUSED from onPlayerStateChanged.
                stop();
                if (listener != null)
                    listener.onStateChanged(PlaybackState.STOPPED, 0, 0);
            }
        }
    }

    /**
     * Stop playback and release resources.
     */
    @Override
    public void stop() {
        if (player != null) {
            player.release();
            // Clearing the reference is what lets later callbacks and seekTo/setVolume skip work
            // through their player != null checks.
            player = null;
        }
    }

    /**
     * Load a stream from the specified URL.
     */
    @Override
    public void load(String streamUrl) {
        // Releasing first keeps at most one player, and one listener registration, alive at a
        // time.
        stop();
        this.streamUrl = streamUrl;
        retrying = false;
        player = createPlayer(this.streamUrl);
    }

    /**
     * Toggle between the default data source and the OkHttp data source.
     */
    public void setUseDefaultDataSource(boolean useDefaultDataSource) {
        this.useDefaultDataSource = useDefaultDataSource;
    }

    /**
     * Create audio player. Initialize stream data source and set up the streaming parameters.
     */
    private ExoPlayer createPlayer(String url) {
        // Builds, prepares and returns a player with playWhenReady already true, so it starts once
        // enough is buffered; as side effects it replaces the renderer field and zeroes
        // retryCount, and the caller must store the result in player.
        Log.v(TAG, "_createPlayer: " + url);

        final Uri uri = Uri.parse(url);
        // new Handler() binds to the calling thread's Looper, and renderer and media source events
        // are delivered on it, so this must run on a thread that has one.
        final Handler mainHandler = new Handler();

        // Create the renderer
        renderer = new MediaCodecAudioRenderer(
            context, MediaCodecSelector.DEFAULT, mainHandler, null);
        // Returned by the renderers factory lambda below, so the player always uses this single
        // audio renderer whatever outputs it asks for.
        Renderer[] renderersArray = {renderer};

        // Create track selector that will dictate which stream is selected from the source
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

        // Create a loading controller that will dictate when we will start / stop buffering
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 0);
        // Allocator that trims on reset and starts with no preallocated segments of the default
        // segment size.
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        loadControlBuilder.setAllocator(allocator);
        // Buffers at least 30 s and at most 50 s; playback starts once 10 s are buffered, or 20 s
        // after a rebuffer.
        loadControlBuilder.setBufferDurationsMs(30_000, 50_000, 10_000, 20_000);
        DefaultLoadControl control = loadControlBuilder.build();

        // Create audio player
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context, (handler, video, audio, text, metadata) -> renderersArray);
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setLoadControl(control);
        final ExoPlayer newPlayer = playerBuilder.build();
        newPlayer.setPlayWhenReady(true);
        // Player state and error callbacks now reach this object until the player is released.
        newPlayer.addListener(this);

        // Derived from the userAgent field at build time, so setUserAgent only affects players
        // created afterwards.
        String agent = Util.getUserAgent(context, userAgent);
        DataSource.Factory dataSourceFactory;
        // Both choices use 8000 ms (8 * 1000) connect and read timeouts; the default HTTP source
        // also follows redirects between http and https.
        if (useDefaultDataSource) {
            // Default HTTP data source
            dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(agent).setConnectTimeoutMs(8 * 1000).setReadTimeoutMs(8 * 1000).setAllowCrossProtocolRedirects(true);
        } else {
            // OkHttp data source
            OkHttpClient okHttpClient = createHttpClient();
            dataSourceFactory = new OkHttpDataSource.Factory(okHttpClient).setUserAgent(agent);
        }
        if (streamType == StreamType.HLS) {
            throw new IllegalArgumentException("_streamType == StreamType.HLS");
        } else {
            // Regular (non-HLS) stream
            ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            // The media source retries a failing load at least 25 times before it becomes a player
            // error, the same limit onLoadError applies to its own counter.
            mediaSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(25));
            final MediaSource mediaSource =
                mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
            // Load events, including onLoadError, are delivered to this object on the handler
            // created above.
            mediaSource.addEventListener(mainHandler, this);
            // Both flags true reset position and state, so the new player starts from the default
            // position with no carried-over state.
            newPlayer.prepare(mediaSource, true, true);
        }

        // Every new player starts with no counted load errors, including the one built by the
        // source-error retry.
        retryCount = 0;
        return newPlayer;
    }

    /**
     * Obtain the currently playing position and duration, or null if unknown.
     */
    private Pair<Long, Long> getPositionAndDuration(String from) {
        // Returns null when the window is unseekable or the duration is C.TIME_UNSET; callers then
        // skip the position event or fall back to 0 and 0.
        final boolean hasWindow = hasWindow();
        final long duration = player.getDuration();
        if (hasWindow && duration != C.TIME_UNSET)
            return Pair.create(player.getCurrentPosition(), duration);
        return null;
    }

    /**
     * Move to the specified position.
     */
    @Override
    public void seekTo(long position) {
        // Seeking is ignored when there is no player or the current window is not seekable.
        if (player != null && hasWindow())
            player.seekTo(position);
    }

    /**
     * Update the user-agent that will be used when sending data source requests.
     */
    public void setUserAgent(String agent) {
        // Used by createPlayer, so it applies from the next load or rebuild.
        userAgent = agent;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    /**
     * Change the current volume.
     */
    @Override
    public void setVolume(float volume) {
        if (player != null) {
            // Volume is sent as a message to the renderer and applied on the playback thread;
            // renderer and player are replaced together, so the target belongs to this player.
            PlayerMessage message = player.createMessage(renderer);
            message.setType(Renderer.MSG_SET_VOLUME);
            message.setPayload(volume);
            message.send();
        }
    }

    // Player.Listener

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        if (listener != null && player != null) {
            // Position is reported on timeline changes only when both position and duration are
            // known.
            Pair<Long, Long> positionAndDuration = getPositionAndDuration(
                "onTimelineChanged");
            if (positionAndDuration != null)
                listener.onPositionChanged(positionAndDuration.first, positionAndDuration.second);
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.v(TAG, "onPlayerStateChanged: " + playWhenReady + " / " + playbackState);
        // Both stay 0 when there is no listener, no player, or position and duration are unknown.
        long position = 0,
            duration = 0;
        if (listener != null && player != null) {
            Pair<Long, Long> positionAndDuration = getPositionAndDuration(
                "onPlayerStateChanged " + playbackState);
            if (positionAndDuration != null) {
                position = positionAndDuration.first;
                duration = positionAndDuration.second;
            }
        }
        // Whenever playWhenReady is false the listener gets PAUSED, whatever the playback state,
        // including buffering or idle.
        if (!playWhenReady) {
            if (listener != null)
                listener.onStateChanged(PlaybackState.PAUSED, position, duration);
        } else {
            // STATE_IDLE has no case, so an idle player with playWhenReady true sends no state
            // event.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.LOADING, position, duration);
                    break;
                case Player.STATE_READY:
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.PLAYING, position, duration);
                    break;
                case Player.STATE_ENDED:
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.ENDED, position, duration);
                    break;
            }
        }
        // Zeroing on any non-buffering state means the limit of 25 only counts errors within one
        // buffering stretch; for example 3 errors followed by READY start the count again from 0.
        if (playbackState != Player.STATE_BUFFERING)
            retryCount = 0;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.v(TAG, "onPlayerError: " + error);
        // Source errors get one reload attempt
        if (error instanceof ExoPlaybackException && ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_SOURCE
                && player != null && !retrying) {
            Log.e(TAG, "onPlayerError: retry", ((ExoPlaybackException) error).getSourceException());
            // onRetry receives the count before the rebuild; createPlayer then zeroes it for the
            // new player.
            if (listener != null)
                listener.onRetry(retryCount);
            stop();
            // Set before createPlayer so a source error from the rebuilt player falls through to
            // the ERROR branch.
            retrying = true;
            player = createPlayer(streamUrl);
        } else {
            // Non-source errors and a second source error report ERROR with zero position and
            // duration; the player is not released here.
            if (listener != null)
                listener.onStateChanged(PlaybackState.ERROR, 0, 0);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (listener != null && player != null) {
            Pair<Long, Long> positionAndDuration = getPositionAndDuration(
                "onPositionDiscontinuity");
            if (positionAndDuration != null)
                listener.onPositionChanged(positionAndDuration.first, positionAndDuration.second);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    private OkHttpClient createHttpClient() {
        // All three timeouts are 8000 ms, matching the default HTTP data source settings.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(8_000, TimeUnit.MILLISECONDS)
            .readTimeout(8_000, TimeUnit.MILLISECONDS)
            .writeTimeout(8_000, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        Log.v(TAG, "onLoadError: " + error);
        // Load events arriving after stop() are ignored.
        if (player == null)
            return;
        // Only errors while buffering are counted; for example at retryCount 24 the listener gets
        // onRetry(24) and the count becomes 25, and the next error releases the player and reports
        // ERROR.
        if (player.getPlaybackState() == Player.STATE_BUFFERING) {
            if (retryCount < 25) {
                if (listener != null)
                    listener.onRetry(retryCount);
                retryCount++;
            } else {
                stop();
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ERROR, 0, 0);
            }
        }
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

}
