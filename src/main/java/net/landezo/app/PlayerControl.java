/*
 * React Native module that bridges the JavaScript player UI to the media playback service and the
 * alarm scheduler. On initialize it connects a MediaBrowserCompat to PlaybackService; once
 * connected, a MediaControllerCompat is built from the session token, and its callback turns
 * metadata and playback-state changes into "state" or "timer" events. Local broadcasts for alarms
 * and view requests become "alarm" and "view" events, and every event leaves through _emit as one
 * "player" device event. The playback methods called from JavaScript convert station maps to
 * Station objects and drive the session's transport controls or custom actions, doing nothing
 * while the controller is null.
 */
package net.landezo.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import com.renvezo.radiobox.alarm.AlarmScheduler;
import com.renvezo.radiobox.station.Station;

import net.landezo.app.player.PlaybackService;

public class PlayerControl extends ReactContextBaseJavaModule {
    private final static String LOG_TAG = "PlayerControl";

    /**
     * Set in initialize and cleared on destroy; _emit checks it, so events raised after teardown
     * are dropped.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter _eventEmitter;

    private LocalBroadcastManager _broadcastManager;
    /**
     * Connection to PlaybackService; the controller below exists only after this reports
     * onConnected.
     */
    private MediaBrowserCompat _mediaBrowser;
    /**
     * Null until the browser connects, after a failed construction, and after destroy; every
     * transport method checks it before use.
     */
    private MediaControllerCompat _mediaController;
    /**
     * One shared callback instance, so it can be unregistered from whichever controller it was
     * registered on.
     */
    private final ControllerCallback _controllerCallback = new ControllerCallback();

    /**
     * Anonymous IntentFilter subclass whose instance initializer adds both actions; it is
     * registered only with the local broadcast manager, so only in-process broadcasts reach the
     * receiver.
     */
    private final IntentFilter _intentFilter = new IntentFilter() {
        {
            addAction("net.landezo.app.PlayerService.ACTION_ALARM");
            addAction("net.landezo.app.MainActivity.ACTION_VIEW");
        }
    };

    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Crashlytics.log(Log.DEBUG, LOG_TAG, "onReceive: " + action);

            // A broadcast without an action can't be routed, so it is ignored.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "net.landezo.app.PlayerService.ACTION_ALARM":
                    _emitAlarm(intent.getExtras());
                    break;
                case "net.landezo.app.MainActivity.ACTION_VIEW":
                    // 0 is the default when the extra is absent, and only a positive id produces a
                    // view event; otherwise nothing is emitted.
                    int stationId = intent.getIntExtra("com.renvezo.radiobox.player.PlaybackService.KEY_STATION_ID", 0);
                    if (stationId > 0) {
                        String name = intent.getStringExtra("com.renvezo.radiobox.player.PlaybackService.KEY_NAME");
                        String streamUrl = intent.getStringExtra("com.renvezo.radiobox.player.PlaybackService.KEY_STREAM_URL");
                        WritableMap payload = Arguments.createMap();
                        payload.putInt("id", stationId);
                        payload.putString("name", name);
                        payload.putString("streamUrl", streamUrl);
                        // podcastId and title are added only when the intent carries them, so
                        // JavaScript can tell an absent value from 0 or an empty string.
                        if (intent.hasExtra("com.renvezo.radiobox.player.PlaybackService.KEY_PODCAST_ID")) {
                            payload.putInt("podcastId", intent.getIntExtra("com.renvezo.radiobox.player.PlaybackService.KEY_PODCAST_ID", 0));
                        }
                        if (intent.hasExtra("com.renvezo.radiobox.player.PlaybackService.KEY_TITLE")) {
                            payload.putString("title", intent.getStringExtra("com.renvezo.radiobox.player.PlaybackService.KEY_TITLE"));
                        }
                        _emit("view", payload);
                    }
                    break;
            }
        }
    };

    private class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            Log.v(LOG_TAG, "onMetadataChanged: " + metadata);
            _emitState();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            Log.v(LOG_TAG, "onPlaybackStateChanged: " + state);
            // When no full state can be built (no controller, state, metadata or positive station
            // id), a timer-only event is sent instead, so a timer change still reaches JavaScript.
            if (!_emitState()) {
                _emitTimer(state);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            Log.v(LOG_TAG, "onSessionDestroyed");
        }
    }

    private class BrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            super.onConnected();
            Log.v(LOG_TAG, "onConnected");
            _onBrowserConnect();
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            Log.v(LOG_TAG, "onConnectionFailed");
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
            Log.v(LOG_TAG, "onConnectionSuspended");
        }
    }

    public PlayerControl(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Fetched before the receiver and browser are set up, so their first events are not
        // dropped by the null check in _emit.
        _eventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        _broadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
        _broadcastManager.registerReceiver(_broadcastReceiver, _intentFilter);

        // No root hints are passed; the connection result arrives asynchronously on
        // BrowserConnectionCallback.
        _mediaBrowser = new MediaBrowserCompat(getReactApplicationContext(),
                new ComponentName(getReactApplicationContext(), PlaybackService.class),
                new BrowserConnectionCallback(),
                null);
        try {
            // connect throws IllegalStateException when the browser is not in the disconnected
            // state; the handler resets it with disconnect and tries once more, and a second
            // failure propagates to the caller.
            _mediaBrowser.connect();
        } catch (IllegalStateException ex) { // retry once after disconnecting
            Log.w(LOG_TAG, ex);
            Crashlytics.logException(ex);
            _mediaBrowser.disconnect();
            _mediaBrowser.connect();
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The callback is detached first so no state event fires while the rest of teardown runs.
        if (_mediaController != null) {
            _mediaController.unregisterCallback(_controllerCallback);
            _mediaController = null;
        }

        // Disconnect errors are logged and swallowed so the receiver is still unregistered and the
        // emitter cleared.
        try {
            _mediaBrowser.disconnect();
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, ex);
            Crashlytics.logException(ex);
        }

        _broadcastManager.unregisterReceiver(_broadcastReceiver);

        _eventEmitter = null;

        super.onCatalystInstanceDestroy();
    }

    @Override
    public String getName() {
        return LOG_TAG;
    }

    /**
     * Runs on each successful connect; a controller left from an earlier connection is detached
     * first so the shared callback is never registered twice.
     */
    private void _onBrowserConnect() {
        if (_mediaController != null) {
            _mediaController.unregisterCallback(_controllerCallback);
            _mediaController = null;
        }

        final MediaSessionCompat.Token token = _mediaBrowser.getSessionToken();
        try {
            _mediaController = new MediaControllerCompat(getReactApplicationContext(), token);
        } catch (RemoteException ex) { // androidx.media 1.0.0 declares it
            Log.w(LOG_TAG, ex);
            // On failure the controller stays null, which turns every transport method into a
            // no-op.
            return;
        }
        _mediaController.registerCallback(_controllerCallback);

        // Controller callbacks report only later changes, so the current metadata and state are
        // pushed once through the same path to give JavaScript an initial state.
        _controllerCallback.onMetadataChanged(_mediaController.getMetadata());
        _controllerCallback.onPlaybackStateChanged(_mediaController.getPlaybackState());
    }

    /**
     * Wraps each event as {event, payload} on the single "player" channel; a null payload leaves
     * the key out, so an alarm with no station sends just {event: "alarm"}.
     */
    private void _emit(String event, WritableMap payload) {
        if (_eventEmitter == null) {
            return;
        }

        WritableMap wrapper = Arguments.createMap();
        wrapper.putString("event", event);
        if (payload != null) {
            wrapper.putMap("payload", payload);
        }
        _eventEmitter.emit("player", wrapper);
    }

    /**
     * Null extras or a missing or non-positive station id (Bundle.getInt gives 0 when the key is
     * absent) send an alarm event without a payload.
     */
    private void _emitAlarm(Bundle extras) {
        if (extras == null) {
            _emit("alarm", null);
            return;
        }

        int stationId = extras.getInt("net.landezo.app.PlayerService.KEY_STATION_ID");
        if (stationId <= 0) {
            _emit("alarm", null);
            return;
        }

        int hourOfDay = extras.getInt("net.landezo.app.PlayerService.KEY_HOUR");
        int minute = extras.getInt("net.landezo.app.PlayerService.KEY_MINUTE");
        long triggerTime = extras.getLong("net.landezo.app.PlayerService.KEY_TIME");
        boolean[] daysOfWeek = extras.getBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK");
        WritableMap payload = Arguments.createMap();
        payload.putInt("id", stationId);
        payload.putInt("hour", hourOfDay);
        payload.putInt("minute", minute);
        // The long trigger time is sent as a decimal string because putInt would truncate it.
        payload.putString("time", String.valueOf(triggerTime));
        if (daysOfWeek != null) {
            WritableArray array = Arguments.createArray();
            for (boolean item : daysOfWeek) {
                array.pushBoolean(item);
            }
            payload.putArray("days", array);
        }
        // The action name is also the key of the enabled flag, which is included only when
        // present.
        if (extras.containsKey("net.landezo.app.PlayerService.ACTION_ALARM")) {
            payload.putBoolean("enabled", extras.getBoolean("net.landezo.app.PlayerService.ACTION_ALARM"));
        }
        _emit("alarm", payload);
    }

    /**
     * id, status, name, streamType and streamUrl are read unconditionally, while the other fields
     * are set only if their keys exist. A non-positive id returns null, and every caller treats
     * null as nothing to do.
     */
    private Station _fromReadableMap(ReadableMap map) {
        int stationId = map.getInt("id");
        if (stationId <= 0) {
            return null;
        }

        Station item = new Station();
        item.stationId = stationId;

        item.status = map.getInt("status");

        item.name = map.getString("name");
        if (map.hasKey("subtitle")) {
            item.setSubtitle(map.getString("subtitle"));
        }

        item.streamType = map.getInt("streamType");
        item.setStreamUrl(map.getString("streamUrl"));

        if (map.hasKey("trackInfoUrl")) {
            item.setTrackInfoUrl(map.getString("trackInfoUrl"));
        }

        if (map.hasKey("quality")) {
            item.setQuality(map.getString("quality"));
        }

        if (map.hasKey("podcastId")) {
            item.setPodcastId(map.getInt("podcastId"));
        }

        if (map.hasKey("logoUrl")) {
            item.setLogoUrl(map.getString("logoUrl"));
        }

        if (map.hasKey("pingUrl")) {
            item.setPingUrl(map.getString("pingUrl"));
        }

        return item;
    }

    /**
     * Reads the current item's media id as a decimal int; returns 0 when there is no controller,
     * metadata or media id, so it never equals a positive station id.
     */
    private int _getStationId() {
        if (_mediaController == null) {
            return 0;
        }

        MediaMetadataCompat metadata = _mediaController.getMetadata();
        if (metadata == null) {
            return 0;
        }

        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        if (TextUtils.isEmpty(mediaId)) {
            return 0;
        }

        return Integer.parseInt(mediaId);
    }

    /**
     * Counts as playing whenever the session's actions include ACTION_PAUSE, whatever its state;
     * with allowPaused a STATE_PAUSED session counts too. Example: a paused session without the
     * pause action gives false for _isPlaying(false) and true for _isPlaying(true).
     */
    private boolean _isPlaying(boolean allowPaused) {
        if (_mediaController == null) {
            return false;
        }

        PlaybackStateCompat state = _mediaController.getPlaybackState();
        if (state == null) {
            return false;
        }

        if ((state.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
            return true;
        }

        return allowPaused && state.getState() == PlaybackStateCompat.STATE_PAUSED;
    }

    /**
     * Returns false without emitting when the controller, state, metadata or a positive station id
     * is missing, letting onPlaybackStateChanged fall back to a timer event.
     */
    private boolean _emitState() {
        if (_mediaController == null) {
            return false;
        }

        PlaybackStateCompat state = _mediaController.getPlaybackState();
        MediaMetadataCompat metadata = _mediaController.getMetadata();
        if (state == null || metadata == null) {
            return false;
        }

        int stationId = _getStationId();
        if (stationId <= 0) {
            return false;
        }

        WritableMap payload = Arguments.createMap();
        payload.putInt("id", stationId);

        // The "stopped" default covers STATE_STOPPED and any state not listed; STATE_NONE maps to
        // "ended" and all transitional states collapse into "loading".
        String playbackState = "stopped";
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_NONE:
                playbackState = "ended";
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                playbackState = "playing";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                playbackState = "paused";
                break;
            case PlaybackStateCompat.STATE_ERROR:
                playbackState = "error";
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                playbackState = "loading";
                break;
        }
        payload.putString("state", playbackState);

        String quality = metadata.getString("com.renvezo.radiobox.player.PlaybackService.KEY_QUALITY");
        payload.putString("quality", quality);

        // Stored as a long in metadata and narrowed to int; getLong yields 0 when absent, so no
        // key is sent.
        int podcastId = (int) metadata.getLong("com.renvezo.radiobox.player.PlaybackService.KEY_PODCAST_ID");
        if (podcastId > 0) {
            payload.putInt("podcastId", podcastId);
        }

        String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
        if (!TextUtils.isEmpty(title)) {
            payload.putString("title", title);
        }

        // Only items with a positive duration get duration, position and time, with duration and
        // position both narrowed to int.
        long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        if (duration > 0) {
            payload.putInt("duration", (int) duration);
            payload.putInt("position", (int) state.getPosition());
            // The update time is on the elapsedRealtime clock, so it is shifted to wall-clock
            // millis: with currentTimeMillis 1,000,000, elapsedRealtime 50,000 and update time
            // 48,000, time is 1,000,000 - 2,000 = 998,000.
            long updateTime = state.getLastPositionUpdateTime();
            long time = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - updateTime);
            payload.putString("time", String.valueOf(time));
        }

        // Timer end time and retry count come from the state extras and are sent only when those
        // keys are set.
        Bundle extras = state.getExtras();
        if (extras != null) {
            if (extras.containsKey("com.renvezo.radiobox.player.PlaybackService.KEY_TIMER_END_TIME")) {
                long timerEndTime = extras.getLong("com.renvezo.radiobox.player.PlaybackService.KEY_TIMER_END_TIME");
                payload.putString("timerEndTime", String.valueOf(timerEndTime));
            }
            if (extras.containsKey("com.renvezo.radiobox.player.PlaybackService.KEY_RETRY_COUNT")) {
                payload.putInt("retry", extras.getInt("com.renvezo.radiobox.player.PlaybackService.KEY_RETRY_COUNT"));
            }
        }

        _emit("state", payload);

        return true;
    }

    /**
     * "0" is sent when the state, its extras or the timer key is missing; otherwise the end time
     * as a decimal string.
     */
    private void _emitTimer(PlaybackStateCompat state) {
        WritableMap payload = Arguments.createMap();

        Bundle extras = state != null ? state.getExtras() : null;
        if (extras == null || !extras.containsKey("com.renvezo.radiobox.player.PlaybackService.KEY_TIMER_END_TIME")) {
            payload.putString("timerEndTime", "0");
        } else {
            long timerEndTime = extras.getLong("com.renvezo.radiobox.player.PlaybackService.KEY_TIMER_END_TIME");
            payload.putString("timerEndTime", String.valueOf(timerEndTime));
        }

        _emit("timer", payload);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void getState() {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "getState");

        // Pushes the current playback state if it is complete, then the stored alarm; unlike the
        // callback path, no timer event is sent when the state is incomplete.
        _emitState();
        _emitAlarm(AlarmScheduler.getAlarmState(getReactApplicationContext()));
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void cancelAlarm() {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "cancelAlarm");

        AlarmScheduler.cancelAll(getReactApplicationContext());
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void scheduleAlarm(ReadableMap stationMap, int hourOfDay, int minute, ReadableArray days) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "setAlarm " + hourOfDay + ":" + minute + (days != null ? " repeat" : "") + " " + stationMap);

        Station station = _fromReadableMap(stationMap);
        if (station == null) {
            return;
        }

        // A null or empty day list becomes null; otherwise each entry maps by index into the
        // boolean array.
        boolean[] daysOfWeek = null;
        if (days != null && days.size() > 0) {
            daysOfWeek = new boolean[days.size()];
            for (int i = 0; i < daysOfWeek.length; i++) {
                daysOfWeek[i] = days.getBoolean(i);
            }
        }

        // The Station is built only to validate the id; just its stationId and a volume of 70 go
        // to the scheduler.
        int volume = 70;
        AlarmScheduler.schedule(getReactApplicationContext(), station.stationId, hourOfDay, minute, daysOfWeek, volume);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void playNop(ReadableMap stationMap) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "playNop: " + stationMap);

        Station station = _fromReadableMap(stationMap);
        if (station == null || _mediaController == null) {
            return;
        }

        if (_isPlaying(false)) { // already plays or loads
            return;
        }

        // Reaching here the session offers no pause action, so _isPlaying(true) holds only for
        // STATE_PAUSED: the same paused station resumes, and any other case starts the given
        // station from scratch.
        int stationId = _getStationId();
        if (stationId == station.stationId && _isPlaying(true)) {
            _mediaController.getTransportControls().play();
        } else {
            final Bundle extras = new Bundle();
            // Station fields go into the extras under this key prefix, and the station id is also
            // passed as the media id string.
            station.writeToBundle(extras, "com.renvezo.radiobox.player.PlaybackService.KEY_STATION.");

            _mediaController.getTransportControls().playFromMediaId(String.valueOf(station.stationId), extras);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void playPause(ReadableMap stationMap) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "playPause: " + stationMap);

        Station station = _fromReadableMap(stationMap);
        if (station == null || _mediaController == null) {
            return;
        }

        // Toggle: if this station is current and playing or paused, pause when pause is offered
        // and play otherwise; any other station is started. Example: current id 5 paused and map
        // id 5 gives play(), map id 7 gives playFromMediaId("7").
        int stationId = _getStationId();
        if (stationId == station.stationId && _isPlaying(true)) {
            if (_isPlaying(false)) {
                _mediaController.getTransportControls().pause();
            } else {
                _mediaController.getTransportControls().play();
            }
        } else {
            final Bundle extras = new Bundle();
            station.writeToBundle(extras, "com.renvezo.radiobox.player.PlaybackService.KEY_STATION.");

            _mediaController.getTransportControls().playFromMediaId(String.valueOf(station.stationId), extras);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void playStop(ReadableMap stationMap) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "playStop: " + stationMap);

        Station station = _fromReadableMap(stationMap);
        if (station == null || _mediaController == null) {
            return;
        }

        int stationId = _getStationId();
        // Stops only the same active station; for any other station the request starts playback
        // instead of stopping.
        if (stationId == station.stationId && _isPlaying(true)) {
            _mediaController.getTransportControls().stop();
        } else {
            final Bundle extras = new Bundle();
            station.writeToBundle(extras, "com.renvezo.radiobox.player.PlaybackService.KEY_STATION.");

            _mediaController.getTransportControls().playFromMediaId(String.valueOf(station.stationId), extras);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void seekTo(int position) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "seekTo " + position);

        if (_mediaController == null) {
            return;
        }

        // Seeks only while playing or paused; the position is passed to the session unchanged.
        if (_isPlaying(true)) {
            _mediaController.getTransportControls().seekTo(position);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void setCache(ReadableArray stations) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "setCache: " + stations);

        if (_mediaController == null) {
            return;
        }

        // All stations share one Bundle, each under a prefix holding its array index, e.g. entry 2
        // uses KEY_STATION.2.; skipped null or invalid entries leave gaps in the indices, and an
        // empty array sends an empty Bundle.
        final Bundle extras = new Bundle();
        for (int i = 0; i < stations.size(); i++) {
            final ReadableMap map = stations.getMap(i);
            if (map == null) {
                continue;
            }
            final Station station = _fromReadableMap(map);
            if (station == null) {
                continue;
            }
            station.writeToBundle(extras, "com.renvezo.radiobox.player.PlaybackService.KEY_STATION." + i + ".");
        }

        _mediaController.getTransportControls().sendCustomAction("com.renvezo.radiobox.player.PlaybackService.ACTION_SET_CACHE", extras);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void setQuality(String quality) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "setQuality " + quality);

        if (_mediaController == null) {
            return;
        }

        // Sized for its single entry, the quality string, which is passed through even when null.
        Bundle extras = new Bundle(1);
        extras.putString("com.renvezo.radiobox.player.PlaybackService.KEY_QUALITY", quality);

        _mediaController.getTransportControls().sendCustomAction("com.renvezo.radiobox.player.PlaybackService.ACTION_QUALITY", extras);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void setTimer(int minutes) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "setTimer " + minutes);

        if (_mediaController == null) {
            return;
        }

        // The minutes are encoded into the action name itself, e.g. 30 gives "…ACTION_TIMER30",
        // and no extras are sent.
        _mediaController.getTransportControls().sendCustomAction("com.renvezo.radiobox.player.PlaybackService.ACTION_TIMER" + minutes, null);
    }
}
