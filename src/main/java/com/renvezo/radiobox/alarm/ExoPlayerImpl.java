package com.renvezo.radiobox.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.upstream.l;
import com.google.android.exoplayer2.upstream.o;
import com.google.android.exoplayer2.upstream.p;
import com.google.android.exoplayer2.upstream.r;

import d.c.a.a.a1.h;
import d.c.a.a.b1.b0;
import d.c.a.a.g0;
import d.c.a.a.h0;
import d.c.a.a.i0;
import d.c.a.a.j0;
import d.c.a.a.k0;
import d.c.a.a.p0;
import d.c.a.a.r0.w;
import d.c.a.a.s;
import d.c.a.a.t;
import d.c.a.a.y0.a0;
import d.c.a.a.y0.q;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Playback controller for the audio component.
 */
public class ExoPlayerImpl implements PlaybackController, i0.a_2, q {
    private static final String TAG = "ExoPlayerImpl";

    private final Context context;

    private t player;
    private w renderer;
    private boolean useDefaultDataSource;

    private int retryCount;
    private String streamUrl;
    private boolean retrying;

    private final p0.c_2 window = new p0.c_2();
    private String userAgent = "LandeZo";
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
        final p0 timeline = player.j();
        if (!timeline.c()) {
            timeline.a(player.k(), window);
            return window.b;
        }
        return false;
    }

    /**
     * Start playing the audio stream.
     */
    @Override
    public void play() {
        if (player != null && hasWindow()) {
            player.a(true);
        } else if (!TextUtils.isEmpty(streamUrl)) {
            stop();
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
            if (hasWindow()) {
                player.a(false);
            } else {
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
            player.a();
            player = null;
        }
    }

    /**
     * Load a stream from the specified URL.
     */
    @Override
    public void load(String streamUrl) {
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
    private t createPlayer(String url) {
        Log.v(TAG, "_createPlayer: " + url);

        final Uri uri = Uri.parse(url);
        final Handler mainHandler = new Handler();

        // Create the renderer
        renderer = new w(
            context, d.c.a.a.w0.g.a, mainHandler, null);
        k0[] renderersArray = {renderer};

        // Create track selector that will dictate which stream is selected from the source
        d.c.a.a.a1.c_2 track = new d.c.a.a.a1.c_2(context);

        // Create a loading controller that will dictate when we will start / stop buffering
        l allocator = new l(true, 65536, 0);
        d.c.a.a.q.a_2 loadControlBuilder = new d.c.a.a.q.a_2();
        loadControlBuilder.a(allocator);
        loadControlBuilder.a(30_000, 50_000, 10_000, 20_000);
        d.c.a.a.q control = loadControlBuilder.a();

        // Create audio player
        t.a_2 playerBuilder = new t.a_2(context, renderersArray);
        playerBuilder.a(track);
        playerBuilder.a(control);
        final t newPlayer = playerBuilder.a();
        newPlayer.a(true);
        newPlayer.a(this);

        String agent = b0.a(context, userAgent);
        r.a_2 dataSourceFactory;
        if (useDefaultDataSource) {
            // Default HTTP data source
            dataSourceFactory = new o(agent, 8 * 1000, 8 * 1000, true);
        } else {
            // OkHttp data source
            OkHttpClient okHttpClient = createHttpClient();
            dataSourceFactory = new d.c.a.a.u0.a.b_2(okHttpClient, agent);
        }
        if (streamType == StreamType.HLS) {
            throw new IllegalArgumentException("_streamType == StreamType.HLS");
        } else {
            // Regular (non-HLS) stream
            d.c.a.a.y0.t.a_2 mediaSourceFactory = new d.c.a.a.y0.t.a_2(dataSourceFactory);
            mediaSourceFactory.a(new p(25));
            final d.c.a.a.y0.p mediaSource =
                mediaSourceFactory.a(uri);
            mediaSource.a(mainHandler, this);
            newPlayer.a(mediaSource, true, true);
        }

        retryCount = 0;
        return newPlayer;
    }

    /**
     * Obtain the currently playing position and duration, or null if unknown.
     */
    private Pair<Long, Long> getPositionAndDuration(String from) {
        final boolean hasWindow = hasWindow();
        final long duration = player.i();
        // -9223372036854775807L marks an unset time
        if (hasWindow && duration != -9223372036854775807L)
            return Pair.create(player.l(), duration);
        return null;
    }

    /**
     * Move to the specified position.
     */
    @Override
    public void seekTo(long position) {
        if (player != null && hasWindow())
            player.a(position);
    }

    /**
     * Update the user-agent that will be used when sending data source requests.
     */
    public void setUserAgent(String agent) {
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
            j0 message = player.a(renderer);
            message.a(0x02);
            message.a(Float.valueOf(volume));
            message.j();
        }
    }

    // ExoPlayer.EventListener

    @Override
    public void b(int repeatMode) {
        h0.a(this, repeatMode);
    }

    @Override
    public void b(boolean shuffleModeEnabled) {
        h0.a(this, shuffleModeEnabled);
    }

    @Override
    public void a(p0 timeline, int reason) {
        if (listener != null && player != null) {
            Pair<Long, Long> positionAndDuration = getPositionAndDuration(
                "onTimelineChanged");
            if (positionAndDuration != null)
                listener.onPositionChanged(positionAndDuration.first, positionAndDuration.second);
        }
    }

    @Override
    public void a(a0 trackGroups, h trackSelections) {
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void a(boolean playWhenReady, int playbackState) {
        Log.v(TAG, "onPlayerStateChanged: " + playWhenReady + " / " + playbackState);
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
        if (!playWhenReady) {
            if (listener != null)
                listener.onStateChanged(PlaybackState.PAUSED, position, duration);
        } else {
            switch (playbackState) {
                case 2: // buffering
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.LOADING, position, duration);
                    break;
                case 3: // ready
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.PLAYING, position, duration);
                    break;
                case 4: // ended
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.ENDED, position, duration);
                    break;
            }
        }
        if (playbackState != 2)
            retryCount = 0;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(s error) {
        Log.v(TAG, "onPlayerError: " + error);
        // Source errors get one reload attempt
        if (error.b == 2 && player != null && !retrying) {
            Log.e(TAG, "onPlayerError: retry", error.a());
            if (listener != null)
                listener.onRetry(retryCount);
            stop();
            retrying = true;
            player = createPlayer(streamUrl);
        } else {
            if (listener != null)
                listener.onStateChanged(PlaybackState.ERROR, 0, 0);
        }
    }

    @Override
    public void a(g0 playbackParameters) {

    }

    @Override
    public void c(int reason) {
        if (listener != null && player != null) {
            Pair<Long, Long> positionAndDuration = getPositionAndDuration(
                "onPositionDiscontinuity");
            if (positionAndDuration != null)
                listener.onPositionChanged(positionAndDuration.first, positionAndDuration.second);
        }
    }

    @Override
    public void a(boolean isLoading) {

    }

    private OkHttpClient createHttpClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(8_000, TimeUnit.MILLISECONDS)
            .readTimeout(8_000, TimeUnit.MILLISECONDS)
            .writeTimeout(8_000, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    @Override
    public void a(int windowIndex, d.c.a.a.y0.p.a_2 mediaPeriodId) {

    }

    @Override
    public void a(int windowIndex, d.c.a.a.y0.p.a_2 mediaPeriodId, q.b_2 loadEventInfo, q.c_2 mediaLoadData) {

    }

    @Override
    public void a(int windowIndex, d.c.a.a.y0.p.a_2 mediaPeriodId, q.b_2 loadEventInfo, q.c_2 mediaLoadData, IOException error, boolean wasCanceled) {
        Log.v(TAG, "onLoadError: " + error);
        if (player == null)
            return;
        if (player.d() == 2) {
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
    public void a(int windowIndex, d.c.a.a.y0.p.a_2 mediaPeriodId, q.c_2 mediaLoadData) {

    }

    @Override
    public void b(int windowIndex, d.c.a.a.y0.p.a_2 mediaPeriodId) {

    }

    @Override
    public void b(int windowIndex, d.c.a.a.y0.p.a_2 mediaPeriodId, q.b_2 loadEventInfo, q.c_2 mediaLoadData) {

    }

    @Override
    public void c(int windowIndex, d.c.a.a.y0.p.a_2 mediaPeriodId) {

    }

    @Override
    public void c(int windowIndex, d.c.a.a.y0.p.a_2 mediaPeriodId, q.b_2 loadEventInfo, q.c_2 mediaLoadData) {

    }

}
