package net.landezo.app.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.crashlytics.android.Crashlytics;
import com.renvezo.radiobox.JobService;
import com.renvezo.radiobox.alarm.AlarmScheduler;
import com.renvezo.radiobox.alarm.ExoPlayerImpl;
import com.renvezo.radiobox.alarm.MediaRouterPlayerImpl;
import com.renvezo.radiobox.alarm.PlaybackController;
import com.renvezo.radiobox.alarm.PooledAsyncTask;
import com.renvezo.radiobox.parser.SimpleBundleParser;
import com.renvezo.radiobox.station.Station;
import com.renvezo.radiobox.station.StationInfo;
import com.renvezo.radiobox.util.Strings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.landezo.app.MainActivity;
import net.landezo.app.LandeZoApplication;
import net.landezo.app.WorkerService;

import pe.radiomiraflores.android.R;

public class PlaybackService extends MediaBrowserServiceCompat {
    private static final String TAG = "PlaybackService";

    /**
     * Prefix shared by the metadata, state, intent, action and preference keys below. Preference
     * entries such as the station cache, last station and timer end are stored under keys built
     * from it, so changing it leaves the old stored values unread.
     */
    private static final String KEY_CACHE_PREFIX = "com.renvezo.radiobox.player.PlaybackService.";

    // Keys for MediaMetadataCompat
    private static final String EXT_PREFIX = KEY_CACHE_PREFIX;
    public static final String KEY_PODCAST_ID = EXT_PREFIX + "KEY_PODCAST_ID";
    public static final String KEY_QUALITY = EXT_PREFIX + "KEY_QUALITY";
    /**
     * Metadata-only keys: updateMetadata stores the track-info and ping URLs here, and
     * BackgroundTaskManager reads them back from the session metadata instead of from the station.
     */
    private static final String KEY_TRACK_INFO_URL = EXT_PREFIX + "KEY_TRACK_INFO_URL";
    private static final String KEY_PING_URL = EXT_PREFIX + "KEY_PING_URL";
    public static final String KEY_PLAYLIST_STR = EXT_PREFIX + "KEY_PLAYLIST_STR"; // to share with UI

    // Keys for PlaybackStateCompat
    private static final String KEY_RETRY_COUNT = EXT_PREFIX + "KEY_RETRY_COUNT";
    /**
     * Used both as a playback-state extra and as a default-preferences key. The value is a
     * wall-clock end time in milliseconds from System.currentTimeMillis.
     */
    private static final String KEY_TIMER_END_TIME = EXT_PREFIX + "KEY_TIMER_END_TIME";

    // Keys for Intent
    public static final String KEY_STATION_ID = EXT_PREFIX + "KEY_STATION_ID"; // to share with UI
    /**
     * Intent extras put on the session activity intent in updateMetadata, so the opened activity
     * knows which station is playing.
     */
    public static final String KEY_NAME = EXT_PREFIX + "KEY_NAME";
    public static final String KEY_STREAM_URL = EXT_PREFIX + "KEY_STREAM_URL";
    public static final String KEY_TITLE = EXT_PREFIX + "KEY_TITLE";
    public static final String KEY_PLAYLIST = EXT_PREFIX + "KEY_PLAYLIST"; // to share with UI

    // Present in the extras of an alarm start
    private static final String KEY_ALARM_STATION_ID = "net.landezo.app.PlayerService.KEY_STATION_ID";

    // Keys for PlaybackStateCompat.CustomAction
    public static final String ACTION_SET_CACHE = EXT_PREFIX + "ACTION_SET_CACHE";
    public static final String ACTION_QUALITY = EXT_PREFIX + "ACTION_QUALITY";
    public static final String ACTION_TIMER = EXT_PREFIX + "ACTION_TIMER";

    /**
     * The suffix after ACTION_TIMER is a number of seconds that onCustomAction parses:
     * ACTION_TIMER7200 gives 7200 s, so a two-hour timer. Plain ACTION_TIMER has an empty suffix
     * and clears the timer.
     */
    private static final String ACTION_TIMER7200 = ACTION_TIMER + "7200";
    private static final String ACTION_TIMER5400 = ACTION_TIMER + "5400";
    private static final String ACTION_TIMER3600 = ACTION_TIMER + "3600";
    private static final String ACTION_TIMER1800 = ACTION_TIMER + "1800";
    private static final String ACTION_TIMER900 = ACTION_TIMER + "900";

    /**
     * Action of the intent that ServiceStateManager sends to this same service through
     * startForegroundService.
     */
    private static final String ACTION_START_SERVICE = EXT_PREFIX + "ACTION_START_SERVICE";

    // Media browser ids
    private static final String MEDIA_ID_ROOT = EXT_PREFIX + "ROOT_ID";
    /**
     * Browser ids: the root has a single browsable child with this id, and onLoadChildren loads
     * that child's items asynchronously.
     */
    private static final String MEDIA_ID_STARRED_STATIONS = EXT_PREFIX + "STARRED_ID";

    // Keys for StationCache
    public static final String KEY_STATION = KEY_CACHE_PREFIX + "KEY_STATION.";
    /**
     * Number of cached stations. loadStations reads only indexes below this count, so entries left
     * behind at higher indexes are ignored.
     */
    private static final String KEY_STATIONS_CACHE_SIZE = KEY_CACHE_PREFIX + "KEY_STATIONS_CACHE_SIZE";

    // Keys for Cache
    private static final String CACHE_NAME = "stationsCache";

    // Keys for Settings
    private static final String KEY_LAST_STATION_ID = KEY_CACHE_PREFIX + "KEY_LAST_STATION_ID";
    /**
     * Holds the last playlist as comma-separated ids, cut to LIST_PREFETCH_SIZE by
     * saveLastStation.
     */
    private static final String KEY_LAST_PLAYLIST_STR = KEY_CACHE_PREFIX + "KEY_LAST_PLAYLIST_STR";

    // Notification
    private static final String CHANNEL_ID = "com.renvezo.radiobox.player.PlayerService.CHANNEL_ID";
    /**
     * One id is used for startForeground, notify and cancel, so every path updates or removes the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 12;

    // Keys for Analytics
    private static final String ANALYTICS_ITEM_CONTENT_TYPE = "content_type";
    private static final String ANALYTICS_ITEM_ID = "item_id";
    private static final String ANALYTICS_EVENT_SELECT = "select_content";

    /**
     * Content-type values logged with the select_content analytics event to tell the error, cast,
     * autoplay and notification-clearing cases apart.
     */
    private static final String ANALYTICS_CONTENT_PLAY_RADIO_ERROR = "onPlayError";
    private static final String ANALYTICS_CONTENT_CAST_CREATE = "castCreate";
    private static final String ANALYTICS_CONTENT_AUTOPLAY = "mediaButtonAutoplay";
    private static final String ANALYTICS_CONTENT_CLEAR_NOTIFICATION = "clearNotification";

	// Actions offered in every state
	private static final long ACTIONS_BASE = PlaybackStateCompat.ACTION_PLAY_PAUSE
			| PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
			| PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
			| PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
			| PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH;

	/**
	 * FLAG_IMMUTABLE only exists from API 23, so older versions add no extra flag. It is ORed into
	 * every PendingIntent this class creates.
	 */
	private static final int PENDING_INTENT_FLAGS;
	static {
		if (Build.VERSION.SDK_INT >= 23)
			PENDING_INTENT_FLAGS = PendingIntent.FLAG_IMMUTABLE;
		else
			PENDING_INTENT_FLAGS = 0;
	}

    /**
     * Adds the instance hash code to the tag so that log lines from a service that was destroyed
     * and created again can be told apart.
     */
    private void log(int priority, String message) {
        Crashlytics.log(priority, TAG + '[' + hashCode() + ']', message);
	}

	/**
	 * Station cache returned as-is by getStations. Copy-on-write lets readers iterate it without
	 * locking while saveStations replaces its contents.
	 */
	private final List<Station> stations = new CopyOnWriteArrayList<Station>();

	private MediaSessionCompat mediaSession;
	private LandeZoApplication app;
	private PlaybackStateCompat.Builder playbackState;
    private NotificationHelper notificationHelper;
    private String currentTitle;
    private boolean foregroundStarted;
    /**
     * One bundle shared by buildPlaybackState (timer end) and updatePlaybackState (retry count).
     * Each of them removes only its own key, and the state gets null extras when the bundle is
     * empty.
     */
    private Bundle stateExtras;
	private MediaMetadataCompat.Builder metadataBuilder;
	private PlayerControl playerControl;
	private CastRouteCallback castRouteCallback;
	/**
	 * Logo URL paired with the prepared icon bitmap, so replaying a station with the same logo URL
	 * reuses the bitmap without decoding it again.
	 */
	private Pair<String, Bitmap> iconCache;
	private MediaSessionCallback mediaSessionCallback;

	/**
	 * Created before the sleep timer is read and before the session exists. The player-control,
	 * callback and helper objects all hold weak references back to this service.
	 */
	private BackgroundTaskManager backgroundTasks;

    @Override
	public void onCreate() {
		super.onCreate();

		log(Log.VERBOSE, "onCreate");
		
		app = (LandeZoApplication) getApplication();
		playerControl = new PlayerControl(this);
		mediaSessionCallback = new MediaSessionCallback(this);
        notificationHelper = new NotificationHelper(this);

        backgroundTasks = new BackgroundTaskManager(this);

		// readSleepTimer re-posts a timer that is still pending and returns its end.
		// buildPlaybackState then runs while mediaSession is still null, so it starts from
		// ACTION_PLAY and no copied state.
		long timerEnd = playerControl.readSleepTimer();

        stateExtras = new Bundle();
		playbackState = buildPlaybackState(timerEnd);

		metadataBuilder = new MediaMetadataCompat.Builder();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // An existing PendingIntent means the service has run before
        if (app.getBooleanConfig("CLEAR_FOREGROUND")) {
			int flags = PendingIntent.FLAG_NO_CREATE | PENDING_INTENT_FLAGS;
			if (PendingIntent.getActivity(this, 0, intent, flags) != null) {
				log(Log.INFO, "stopForeground(), maybe it was a crash");
				stopForeground(true);
				// Read by onStartCommand: a later start with a null intent logs the
				// clear-notification analytics event once and resets this flag.
				foregroundStarted = true;
			}
		}
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
		// this launch intent becomes the session activity.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PENDING_INTENT_FLAGS);

		// Session extras carrying reserve-slot hints for the skip-to-previous and skip-to-next
		// buttons, read by car and wearable media clients.
		Bundle extras = new Bundle(4);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);

		// Wear Hints
        extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS", true);
        extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT", true);

		try {
			// If the session cannot be constructed the service stops itself and returns with
			// mediaSession left null. onDestroy, onStartCommand and onGetRoot check for that case.
			mediaSession = new MediaSessionCompat(this, TAG);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e);
			log(Log.WARN, e.getMessage());
			stopSelf();

			return;
		}
		mediaSession.setCallback(mediaSessionCallback);

		mediaSession.setPlaybackState(playbackState.build());
		mediaSession.setSessionActivity(pi);
		mediaSession.setRatingType(RatingCompat.RATING_HEART);
        mediaSession.setExtras(extras);
		
		// Publishes the session token so that media-browser clients connecting to this service can
		// control the session.
		setSessionToken(mediaSession.getSessionToken());
		
		// Created after the session because its constructor binds the media router to this
		// session.
		castRouteCallback = new CastRouteCallback(this, mediaSession);

        loadStations();
	}


	@Override
	public void onDestroy() {
		log(Log.VERBOSE, "onDestroy");
		
		// Order matters: lookup tasks are cancelled first, then destroyPlayer stops playback,
		// route discovery and the notification while the session is still usable, and the session
		// is released last. The stored timer end is kept, so a recreated service re-posts it.
		if (mediaSession != null) {
			mediaSessionCallback.cancelTasks();
			playerControl.destroyPlayer();
			playerControl.cancelSleepTimer();
			mediaSession.release();
		}
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log(Log.VERBOSE, "onStartCommand: " + (intent == null ? "intent == null" : intent.getAction()));
		// A null intent is passed when the system restarts the service. Together with
		// foregroundStarted from onCreate, this logs a single analytics event with the SDK level
		// as the item id.
		if (intent == null && foregroundStarted) {
			foregroundStarted = false;

            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(ANALYTICS_ITEM_CONTENT_TYPE, ANALYTICS_CONTENT_CLEAR_NOTIFICATION);
            analyticsBundle.putString(ANALYTICS_ITEM_ID, String.valueOf(Build.VERSION.SDK_INT));
            app.getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_SELECT, analyticsBundle);
		}

		MediaSessionCompat session = mediaSession;
		if (session != null) {
			// a media button was handled
			if (MediaButtonReceiver.handleIntent(session, intent) != null) {
				playerControl.refreshForeground();
			}

            // Each intent, including a null one, is also passed to the alarm scheduler together
            // with the session callback.
            AlarmScheduler.dispatchAlarm(this, intent, mediaSessionCallback);
		}

        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onTaskRemoved(Intent i) {
		super.onTaskRemoved(i);

        log(Log.VERBOSE, "onTaskRemoved");

		stopSelf();
	}
	
	/**
	 * Returns 0 when there is no metadata or no media id. The id is written by updateMetadata as
	 * String.valueOf(stationId); a non-numeric id would throw NumberFormatException from parseInt.
	 */
	private int getCurrentStationId() {
		MediaMetadataCompat metadata = mediaSession.getController().getMetadata();
		if (metadata == null)
			return 0;
		String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
		if (TextUtils.isEmpty(mediaId))
			return 0;
		return Integer.parseInt(mediaId);
	}
	
	/**
	 * Reads entries 0 to count-1 with the same key scheme as saveStations and skips entries that
	 * fail to parse. It builds a plain list and adds it in one addAll, so the copy-on-write list
	 * is copied once and not once per station.
	 */
	private void loadStations() {
		SharedPreferences prefs = getSharedPreferences(CACHE_NAME, 0);
		int count = prefs.getInt(KEY_STATIONS_CACHE_SIZE, 0);
		List<Station> list = new ArrayList<Station>(count);
		for (int i=0; i < count; i++) {
			Station station = Station.fromPreferences(prefs, KEY_STATION + i + '.');
			if (station != null)
				list.add(station);
		}
		
		stations.addAll(list);
	}

    /**
     * Falls back to STATE_NONE when the session has no state yet.
     */
    private int getPlaybackStateCode() {
		PlaybackStateCompat state = mediaSession.getController().getPlaybackState();
		return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

	/**
	 * Return current Stations cache.
	 */
	List<Station> getStations() {
		return stations;
	}

    /**
     * Changes only the duration in the shared metadata builder and republishes it. Every other
     * field keeps its last value.
     */
    private void updateDuration(long duration) {
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

		mediaSession.setMetadata(metadataBuilder.build());
    }

    private void updateTimerState(long timerEnd) {
        playbackState = buildPlaybackState(timerEnd);

        mediaSession.setPlaybackState(playbackState.build());
    }

    /**
     * A null or empty title falls back to currentTitle, the group label built in updateMetadata,
     * which may itself be null. updatePlaybackState relies on this to reset the title when
     * playback stops.
     */
    private void updateTrackTitle(String title) {
        log(Log.VERBOSE, "_updateMetadataTrack: " + title);

        if (TextUtils.isEmpty(title))
            title = currentTitle;

		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);

		mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Sets the station and group that onPlay and resumeStation reuse, without starting playback.
     */
    void setCurrentStation(Station station, StationInfo currentGroup) {
        mediaSessionCallback.setStation(station, currentGroup);
    }

    void setPlaylist(int[] playlistIds) {
        mediaSessionCallback.setPlaylistIds(playlistIds);
    }

    /**
     * Starts playback right away through PlayerControl.play, which stops any current stream first.
     */
    void playStation(Station station, StationInfo currentGroup, int[] playlistIds, boolean isAlarm) {
        playerControl.play(station, currentGroup, playlistIds, isAlarm);
    }

	/**
	 * Builds a fresh state that copies the session's current actions, state, position and error,
	 * so only the timer extras and custom actions change. With timerEnd above 0 the timer-off
	 * action comes first, followed by the five preset timers in every case.
	 */
	private PlaybackStateCompat.Builder buildPlaybackState(long timerEnd) {
		PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
		builder.setActions(ACTIONS_BASE | PlaybackStateCompat.ACTION_PLAY);

		// keep the current state of the session
		MediaSessionCompat session = mediaSession;
		if (session != null) {
			PlaybackStateCompat state = session.getController().getPlaybackState();
			if (state != null) {
				builder.setActions(state.getActions());
				builder.setState(state.getState(), state.getPosition(), state.getPlaybackSpeed(), state.getLastPositionUpdateTime());
				builder.setErrorMessage(state.getErrorCode(), state.getErrorMessage());
			}
		}

		Bundle actionExtras = new Bundle(1);
		actionExtras.putBoolean("android.support.wearable.media.extra.CUSTOM_ACTION_SHOW_ON_WEAR", true);
		// A positive end time is stored in the shared extras. Otherwise the key is removed, and
		// the extras are dropped entirely when nothing else, such as a retry count, is left in
		// them.
		if (timerEnd > 0L) {
			stateExtras.putLong(KEY_TIMER_END_TIME, timerEnd);
			builder.setExtras(stateExtras);
			PlaybackStateCompat.CustomAction.Builder disableAction = new PlaybackStateCompat.CustomAction.Builder(ACTION_TIMER,
					getString(R.string.timer) + ": " + getString(R.string.disable), R.drawable.ic_timer_off);
			disableAction.setExtras(actionExtras);
			builder.addCustomAction(disableAction.build());
		} else {
			stateExtras.remove(KEY_TIMER_END_TIME);
			builder.setExtras(!stateExtras.isEmpty() ? stateExtras : null);
		}

		// Five preset actions for 7200, 5400, 3600, 1800 and 900 seconds. Each carries the wear
		// flag so it also shows on watches.
		PlaybackStateCompat.CustomAction.Builder timer7200 = new PlaybackStateCompat.CustomAction.Builder(ACTION_TIMER7200,
				getString(R.string.timer) + ": " + getString(R.string.twoHours), R.drawable.ic_timer_120);
		timer7200.setExtras(actionExtras);
		builder.addCustomAction(timer7200.build());

		PlaybackStateCompat.CustomAction.Builder timer5400 = new PlaybackStateCompat.CustomAction.Builder(ACTION_TIMER5400,
				getString(R.string.timer) + ": " + getString(R.string.minutesLeft, 90), R.drawable.ic_timer_90);
		timer5400.setExtras(actionExtras);
		builder.addCustomAction(timer5400.build());

		PlaybackStateCompat.CustomAction.Builder timer3600 = new PlaybackStateCompat.CustomAction.Builder(ACTION_TIMER3600,
				getString(R.string.timer) + ": " + getString(R.string.oneHour), R.drawable.ic_timer_60);
		timer3600.setExtras(actionExtras);
		builder.addCustomAction(timer3600.build());

		PlaybackStateCompat.CustomAction.Builder timer1800 = new PlaybackStateCompat.CustomAction.Builder(ACTION_TIMER1800,
				getString(R.string.timer) + ": " + getString(R.string.minutesLeft, 30), R.drawable.ic_timer_30);
		timer1800.setExtras(actionExtras);
		builder.addCustomAction(timer1800.build());

		PlaybackStateCompat.CustomAction.Builder timer900 = new PlaybackStateCompat.CustomAction.Builder(ACTION_TIMER900,
				getString(R.string.timer) + ": " + getString(R.string.minutesLeft, 15), R.drawable.ic_timer_15);
		timer900.setExtras(actionExtras);
		builder.addCustomAction(timer900.build());

		return builder;
	}

	/**
	 * Republishes state with speed 1.0 and actions from computeActions. A retry count above 0 is
	 * put in the extras so getStatusText can show it; a count of 0 removes it. On NONE or STOPPED
	 * the title goes back to the group title.
	 */
	private void updatePlaybackState(int state, long position, long duration, long updateTime,
									 int retryCount, int errorCode, CharSequence errorMessage) {
		playbackState.setActions(computeActions(state, duration));
		playbackState.setState(state, position, 1.0F, updateTime);
		playbackState.setErrorMessage(errorCode, errorMessage);
		if (retryCount > 0)
			stateExtras.putInt(KEY_RETRY_COUNT, retryCount);
		else
			stateExtras.remove(KEY_RETRY_COUNT);
		playbackState.setExtras(!stateExtras.isEmpty() ? stateExtras : null);

		mediaSession.setPlaybackState(playbackState.build());

		if (state == PlaybackStateCompat.STATE_NONE || state == PlaybackStateCompat.STATE_STOPPED)
			updateTrackTitle(null);
	}

	/**
	 * Example: PAUSED with duration -1 and a playlist of three gives ACTIONS_BASE, SET_RATING,
	 * SKIP_TO_PREVIOUS, SKIP_TO_NEXT, PLAY and STOP, with no SEEK_TO. ACTION_PAUSE is only added
	 * for PLAYING and BUFFERING, and the notification, ping and quality code read that bit as
	 * "playing".
	 */
	private long computeActions(int state, long duration) {
		long actions = ACTIONS_BASE | PlaybackStateCompat.ACTION_SET_RATING;
		if (mediaSessionCallback.isPlaylistMode())
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
		if (mediaSessionCallback.hasPlaylist())
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

		switch (state) {
			case PlaybackStateCompat.STATE_NONE:
				actions |= PlaybackStateCompat.ACTION_PLAY;
				break;
			case PlaybackStateCompat.STATE_STOPPED:
			case PlaybackStateCompat.STATE_PAUSED:
				actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
				if (duration > 0L)
					actions |= PlaybackStateCompat.ACTION_SEEK_TO;
				break;
			case PlaybackStateCompat.STATE_PLAYING:
			case PlaybackStateCompat.STATE_BUFFERING:
				actions |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
				if (duration > 0L)
					actions |= PlaybackStateCompat.ACTION_SEEK_TO;
				break;
			case PlaybackStateCompat.STATE_ERROR:
				actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
				break;
			default:
				break;
		}
		return actions;
	}

	/**
	 * Fills the shared builder for a new station, sets a session activity carrying the station
	 * extras, and publishes the metadata. Fields not set here, such as a track title from polling,
	 * are overwritten by the station title.
	 */
	private void updateMetadata(Station station, StationInfo currentGroup, long duration, int[] playlist) {
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(station.stationId));
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, station.name);
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station.name);
		metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, station.genre);
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, station.description);
		metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(station.starred));
		metadataBuilder.putString(KEY_TRACK_INFO_URL, app.getTrackInfoUrl(station));
		metadataBuilder.putString(KEY_PING_URL, app.getPingUrl(station));
		metadataBuilder.putLong(KEY_PODCAST_ID, station.getPodcastId());
		metadataBuilder.putString(KEY_QUALITY, station.getQuality());
		// With a null playlist the builder keeps the previous playlist string, so skipping
		// stations, which passes null, leaves the shared playlist unchanged.
		if (playlist != null)
			metadataBuilder.putString(KEY_PLAYLIST_STR, Strings.join(",", playlist));

		// The title is the group label plus the station suffix; without a group it is null.
		// updateTrackTitle falls back to this value.
		if (currentGroup != null)
			currentTitle = currentGroup.label + station.getSuffix(", ");
		else
			currentTitle = null;
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle);
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentTitle);

		String iconUrl = app.getLogoUrl(station);
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUrl);
		// On a cache hit for the same logo URL the prepared bitmap is reused. On a miss the
		// bundled notification drawable is decoded, prepared and cached under the logo URL; an
		// unusable bitmap clears the icon.
		Pair<String, Bitmap> cached = iconCache;
		if (cached != null && TextUtils.equals(cached.first, iconUrl)) {
			metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconCache.second);
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification);
			if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
				Bitmap icon = Strings.prepareIcon(bitmap);
				iconCache = Pair.create(iconUrl, icon);
				metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon);
			} else {
				metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, null);
			}
		}

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(KEY_STATION_ID, station.stationId);
		intent.putExtra(KEY_NAME, station.name);
		intent.putExtra(KEY_STREAM_URL, station.getStreamUrl());
		if (!TextUtils.isEmpty(station.getTitle()))
			intent.putExtra(KEY_TITLE, station.getTitle());
		if (station.getPodcastId() > 0)
			intent.putExtra(KEY_PODCAST_ID, station.getPodcastId());
		// FLAG_CANCEL_CURRENT is needed because a PendingIntent with the same component and
		// request code would otherwise keep the extras of the station played earlier.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PENDING_INTENT_FLAGS);
		mediaSession.setSessionActivity(pi);

		mediaSession.setMetadata(metadataBuilder.build());
	}

	/**
	 * Changes only the heart rating in the shared builder and republishes the metadata.
	 */
	private void updateRating(boolean starred) {
		metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(starred));
		mediaSession.setMetadata(metadataBuilder.build());
	}

	/**
	 * Keeps the service's foreground status and the wake and Wi-Fi locks. The service is held by a
	 * weak reference, so each call returns early once it has been collected.
	 */
	private static class ServiceStateManager {
		private final WifiManager.WifiLock wifiLock;
		private final PowerManager.WakeLock wakeLock;
		private final WeakReference<PlaybackService> serviceRef;
		
		/**
		 * Three states: null means not in the foreground and no notification; true means
		 * foreground with the notification; false means the notification stays but the service has
		 * left the foreground.
		 */
		private Boolean foregroundState;
        /**
         * True from the first startForegroundService until stopService, so the self-start intent
         * is sent only once per run.
         */
        private boolean foregroundActive;

        public ServiceStateManager(PlaybackService service) {
			serviceRef = new WeakReference<PlaybackService>(service);
			
			WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.renvezo.radiobox.player.PlaybackService");
				// Reference counting is turned off for both locks, so one release undoes any
				// number of acquires and repeated acquires do not pile up.
				wifiLock.setReferenceCounted(false);
			} else
				wifiLock = null;
			
			PowerManager powerManager = (PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.renvezo.radiobox.player.PlaybackService:PlaybackService");
				wakeLock.setReferenceCounted(false);
			} else
				wakeLock = null;
		}

		/**
		 * Leaves the foreground but keeps the notification. The state becomes false only if it was
		 * known; a null state stays null.
		 */
		public void pauseForeground() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			log(Log.VERBOSE, "ServiceManager.pause");
			if (foregroundState != null)
				foregroundState = false;
			
    		service.stopForeground(false);
		}

		// posts the notification again while keeping the previous foreground state
		public void refreshForeground() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			// Example: with a previous state of false, startForeground makes it true and posts the
			// notification, and pauseForeground sets it back to false while keeping the
			// notification. With null, the notification is removed again.
			Boolean oldForeground = foregroundState;
			startForeground(service);

			if (oldForeground == null)
				stopForeground(service);
			else if (!oldForeground)
				pauseForeground();
		}
		
		/**
		 * On API 26 and above a service started this way must call startForeground soon, so
		 * startForeground always follows. Later calls skip the intent and only refresh the
		 * foreground notification.
		 */
		public void startForegroundService() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			if (!foregroundActive) {
				foregroundActive = true;
				log(Log.VERBOSE, "ServiceManager.start: startForegroundService");

				Intent intent = new Intent(service, PlaybackService.class);
				intent.setAction(ACTION_START_SERVICE);
				ContextCompat.startForegroundService(service, intent);
			}
			
			startForeground(service);
		}

		/**
		 * When not in the foreground it posts a freshly built notification, or an empty one on the
		 * channel if building failed. If startForeground throws NullPointerException the state
		 * stays unchanged. When already in the foreground it only updates the notification.
		 */
		private void startForeground(PlaybackService service) {
			if (foregroundState == null || !foregroundState) {
				log(Log.VERBOSE, "ServiceManager._startForeground");

				Notification notification = service.notificationHelper.buildNotification();
				if (notification == null) {
					notification = new NotificationCompat.Builder(service,
							CHANNEL_ID).build();
				}
				try {
					service.startForeground(NOTIFICATION_ID, notification);

					foregroundState = true;
				} catch (NullPointerException e) {
                    log(Log.WARN, e.getMessage());
				}
            } else {
				service.notificationHelper.updateNotification();
			}
    	}

		/**
		 * Removes the notification, clears foregroundActive so the next start sends the intent
		 * again, and stops the service.
		 */
		public void stopService() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			stopForeground(service);
			log(Log.VERBOSE, "ServiceManager.stop");
			foregroundActive = false;
			service.stopSelf();
		}

		private void stopForeground(PlaybackService service) {
			log(Log.VERBOSE, "ServiceManager._stopForeground");
			foregroundState = null;
    		service.stopForeground(true);
    	}

        /**
         * Acquired with no timeout, so it stays held until the pause, stop, error and end paths
         * release it.
         */
        @SuppressLint("WakelockTimeout")
        public void acquireWakeLock() {
			if (wakeLock != null) {
                log(Log.VERBOSE, "wakeAcquire: acquire()");
				wakeLock.acquire();
			}
		}

		public void releaseWakeLock() {
			if (wakeLock != null) {
                log(Log.VERBOSE, "wakeRelease: release()");
				wakeLock.release();
			}
		}

        public void acquireWifiLock() {
			if (wifiLock != null) {
                log(Log.VERBOSE, "wifiAcquire: acquire()");
				wifiLock.acquire();
			}
		}

		public void releaseWifiLock() {
			if (wifiLock != null) {
                log(Log.VERBOSE, "wifiRelease: release()");
				wifiLock.release();
			}
		}

        private void log(int priority, String message) {
            PlaybackService service = serviceRef.get();
            if (service != null)
                service.log(priority, message);
        }
    }
	
	
	/**
	 * A non-empty subtitle wins for STOPPED, NONE, PLAYING and PAUSED. Loading-type states show
	 * "retry n" when the extras hold a retry count, for example 2 from a second retry, and
	 * "loading" otherwise. A null state counts as NONE; unlisted states, or an
	 * IndexOutOfBoundsException while formatting, give null.
	 */
	@SuppressLint("SwitchIntDef")
	public static CharSequence getStatusText(Context context, PlaybackStateCompat playbackState, CharSequence subtitle) {
        int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();

        if (!TextUtils.isEmpty(subtitle) &&
                (state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_NONE ||
                        state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED))
            return subtitle;

        try {
            switch (state) {
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                    Bundle extras = playbackState.getExtras();
                    if (extras != null && extras.containsKey(KEY_RETRY_COUNT))
                        return context.getString(R.string.stateRetry, extras.getInt(KEY_RETRY_COUNT));
                    else
                        return context.getString(R.string.stateLoading);
                case PlaybackStateCompat.STATE_PLAYING:
                    return context.getString(R.string.statePlaying);
                case PlaybackStateCompat.STATE_PAUSED:
                    return context.getString(R.string.statePaused);
                case PlaybackStateCompat.STATE_STOPPED:
                    return context.getString(R.string.stateStopped);
                case PlaybackStateCompat.STATE_ERROR:
                    return context.getString(R.string.stateError);
                default:
            }
        } catch (IndexOutOfBoundsException ignore) {
            // no text then
        }
        return null;
	}

	/**
	 * Replaces the in-memory cache and writes count plus indexed entries in the same layout that
	 * loadStations reads. Stale higher-index entries from a longer earlier list stay stored but
	 * fall outside the new count.
	 */
	private void saveStations(List<Station> list) {
		stations.clear();
		stations.addAll(list);

        SharedPreferences.Editor editor = getSharedPreferences(CACHE_NAME, 0).edit();
		editor.putInt(KEY_STATIONS_CACHE_SIZE, list.size());
		
		int index = 0;
		for (Station station : list) {
			station.writeToEditor(editor, KEY_STATION + index + '.');
			index++;
		}

        editor.apply();
	}
	
	@Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid,
                                             Bundle rootHints) {
        log(Log.VERBOSE, "onGetRoot: " + clientPackageName + ", " + clientUid + ", " + rootHints);

        // A null root refuses the browser connection. This happens only when onCreate could not
        // create the session.
        if (mediaSession == null)
            return null;

        return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_ROOT, null);
    }

    /**
     * The root returns one browsable starred folder. The starred id detaches the result and leaves
     * it to an async task to send later. Any other id gets a null result.
     */
    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        log(Log.VERBOSE, "onLoadChildren: " + parentId);

        List<MediaBrowserCompat.MediaItem> mediaItems = null;
        switch (parentId) {
            case MEDIA_ID_ROOT:
				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_btn_star);

				MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
				descriptionBuilder.setMediaId(MEDIA_ID_STARRED_STATIONS);
				descriptionBuilder.setTitle(getString(R.string.channels));
				descriptionBuilder.setIconBitmap(icon);
				MediaDescriptionCompat description = descriptionBuilder.build();

				MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description,
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                mediaItems = new ArrayList<>(1);
                mediaItems.add(item);
				break;
            case MEDIA_ID_STARRED_STATIONS:
                result.detach();
                new MediaItemsLoadTask(this, result).execute();
                return;
            default:
                break;
        }

        result.sendResult(mediaItems);
    }

	/**
	 * Saves the starred flag on a worker thread and then, on the main thread, updates the
	 * callback's current station and, only if that station is still playing, the session rating. A
	 * collected service makes the background step return null, which onPostExecute ignores.
	 */
	private static class RatingTask extends AsyncTask<Boolean, Void, Boolean> {
		private final WeakReference<PlaybackService> serviceRef;
		private final int stationId;

		private RatingTask(PlaybackService service, int stationId) {
			serviceRef = new WeakReference<PlaybackService>(service);
			this.stationId = stationId;
		}

		// Worker thread
		@Override
		protected Boolean doInBackground(Boolean... params) {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return null;

			Boolean starred = params[0];
			Station.saveStarred(stationId, starred, service);
			return starred;
		}

		@Override
		protected void onPostExecute(Boolean starred) {
			super.onPostExecute(starred);

			PlaybackService service = serviceRef.get();
			if (service == null)
				return;
			
			if (starred == null)
				return;

			service.mediaSessionCallback.setFavorite(stationId, starred);

			// Still playing the same station
			if (service.getCurrentStationId() == stationId)
                service.updateRating(starred);
		}
	}
	
	/**
	 * Session callback that owns the current station, its group and the playlist ids. Each
	 * transport call cancels pending lookup or search tasks before acting, so a stale lookup
	 * cannot start a station after a newer request.
	 */
	private static class MediaSessionCallback extends MediaSessionCompat.Callback {
		private final WeakReference<PlaybackService> serviceRef;
		
		private StationLookupTask loadTask;
		private PlaylistLoadTask searchTask;

        private Station currentStation;
		private StationInfo currentGroup;
		
		/**
		 * Station ids in play order. skip and the previous/next actions only work with two or more
		 * ids.
		 */
		private int[] playlist;

		private MediaSessionCallback(PlaybackService service) {
			serviceRef = new WeakReference<PlaybackService>(service);
    	}

        /**
         * Rates the station that is playing now; it returns early when the session has no current
         * station id. Only heart ratings are handled.
         */
        @Override
    	public void onSetRating(RatingCompat rating) {
    		super.onSetRating(rating);

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onSetRating: " + rating);
    		if (rating.getRatingStyle() != RatingCompat.RATING_HEART)
    			return;
    		
    		int stationId = service.getCurrentStationId();
    		// No current station at play
    		if (stationId <= 0)
    			return;
    		
    		new RatingTask(service, stationId).execute(rating.hasHeart());

            // In debug mode the toggle is also queued to the worker service as a job.
            if (service.app.isDebugMode())
                JobService.enqueue(service, WorkerService.createToggleStarredIntent(stationId, rating.hasHeart()));
    	}
		
		/**
		 * This overload takes the station id from the extras' media-id entry, so a station other
		 * than the current one can be rated. Missing extras, an empty id or an id of 0 or below
		 * are ignored.
		 */
		@Override
		public void onSetRating(RatingCompat rating, Bundle extras) {
			super.onSetRating(rating, extras);

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onSetRating: " + rating + "; " + extras);
            if (extras == null)
				return;
			
			if (rating.getRatingStyle() != RatingCompat.RATING_HEART)
				return;

			String idStr = extras.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
			if (TextUtils.isEmpty(idStr))
				return;

			int stationId = Integer.parseInt(idStr);
			if (stationId <= 0)
				return;

			new RatingTask(service, stationId).execute(rating.hasHeart());

			if (service.app.isDebugMode())
                JobService.enqueue(service, WorkerService.createToggleStarredIntent(stationId, rating.hasHeart()));
		}

		@Override
		public void onSeekTo(long pos) {
			super.onSeekTo(pos);

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onSeekTo: " + pos);

			service.playerControl.seekPlayer(pos);
		}

		/**
		 * Handles three custom actions: station-cache upload, sleep timer set or clear, and
		 * stream-quality change. Other actions fall through without effect.
		 */
		@Override
		public void onCustomAction(String action, Bundle bundle) {
			super.onCustomAction(action, bundle);

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onCustomAction: " + action + "; " + bundle);
			if (ACTION_SET_CACHE.equals(action)) {
				if (bundle != null) {
					int index = 0;
					List<Station> list = new ArrayList<Station>();
					// Reads stations at index 0, 1, 2 and so on until the first one that fails to
					// parse, so a gap ends the list. An empty result leaves the existing cache
					// unchanged.
					while (true) {
						Station station = Station.fromBundle(bundle, KEY_STATION + index + '.');
						// First nulled station breaks the loop (!)
						if (station == null)
							break;
						list.add(station);
						index++;
					}
					if (!list.isEmpty())
						service.saveStations(list);
				}
			} else if (action.startsWith(ACTION_TIMER)) {
				// Example: ACTION_TIMER1800 leaves "1800", which starts a 30-minute timer; plain
				// ACTION_TIMER leaves "", which is 0 and clears the timer. A non-numeric suffix
				// throws NumberFormatException.
				String sec = action.substring(ACTION_TIMER.length());
				int timer = TextUtils.isEmpty(sec) ? 0 : Integer.parseInt(sec);
				if (timer > 0)
					service.playerControl.startSleepTimer(timer);
				else {
					service.playerControl.clearSleepTimer();
				}
			} else if (ACTION_QUALITY.equals(action) && bundle != null) {
				if (currentStation != null) {
					currentStation.setQuality(bundle.getString(KEY_QUALITY));

					PlaybackStateCompat playbackState = service.mediaSession.getController().getPlaybackState();
					long actions = playbackState == null ? 0 : playbackState.getActions();
					// restart the stream with the new quality while it is playing
					if ((actions & PlaybackStateCompat.ACTION_PAUSE) != 0)
                        resumeStation();
				}
			}
		}
		
		@Override
		public void onPlayFromSearch(String query, Bundle extras) {
			super.onPlayFromSearch(query, extras);

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onPlayFromSearch: " + query);

			// Enters the foreground before the async playlist search so the service is already a
			// foreground service while the lookup runs.
			cancelTasks();

			service.playerControl.startForegroundService();

			searchTask = new PlaylistLoadTask(service, service.app.getDefaultVolume());
			searchTask.execute(query);
		}

		@Override
		public void onPrepareFromMediaId(String mediaId, Bundle extras) {
			super.onPrepareFromMediaId(mediaId, extras);

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onPrepareFromMediaId: " + mediaId);

			// Prepare runs the station lookup with its first flag false, unlike the play path, and
			// does not enter the foreground. The media id must be numeric or parseInt throws.
			cancelTasks();

			if (extras != null)
				readPlaylist(extras);

			loadTask = new StationLookupTask(service, false, playlist, false);
			loadTask.execute(Integer.parseInt(mediaId));
		}

		@Override
		public void onPrepareFromSearch(String query, Bundle extras) {
			super.onPrepareFromSearch(query, extras);

            // Only logged; no preparation happens for search queries.
            log(Log.VERBOSE, "onPrepareFromSearch: " + query);
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			super.onPlayFromMediaId(mediaId, extras);
			
			PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onPlayFromMediaId: " + mediaId);

			cancelTasks();

			boolean isAlarm = false;
			if (extras != null) {
				// A station sent in the extras becomes currentStation, which lets playStationById
				// play it directly without a lookup when the ids match. The playlist is read from
				// the same extras.
				Station station = Station.fromBundle(extras, KEY_STATION);
				if (station != null)
					currentStation = station;

				readPlaylist(extras);
                isAlarm = extras.containsKey(KEY_ALARM_STATION_ID);
			}
			
            playStationById(Integer.parseInt(mediaId), playlist, isAlarm);
		}

		/**
		 * A matching current station plays at once with its known group. Otherwise the service
		 * enters the foreground and an async lookup loads the station before playing it.
		 */
		public void playStationById(int stationId, int[] playlist, boolean isAlarm) {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

			if (currentStation != null && currentStation.stationId == stationId)
				service.playerControl.play(currentStation, currentGroup, playlist, isAlarm);
			else {
				service.playerControl.startForegroundService();

				loadTask = new StationLookupTask(service, true, playlist, isAlarm);
				loadTask.execute(stationId);
			}
		}

		@Override
		public void onPlay() {
			super.onPlay();

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onPlay");

			cancelTasks();
			
			// resume decides between unpausing, replaying the station, or autoplaying the last
			// stored station.
			service.playerControl.resume(currentStation, currentGroup);
		}

		@Override
		public void onPause() {
			super.onPause();

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onPause");

			cancelTasks();

			service.playerControl.pausePlayer();
		}

		@Override
		public void onStop() {
			super.onStop();
			
			PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onStop");

			cancelTasks();

			// Stop tears the whole service down through destroyPlayer, not just the stream.
			service.playerControl.destroyPlayer();
		}

		@Override
		public void onSkipToNext() {
			super.onSkipToNext();

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onSkipToNext");

			cancelTasks();
			
			// A null playlist is passed on, so play keeps the stored playlist and the metadata's
			// playlist string unchanged.
			int stationId = nextStationId(currentStation == null ? 0 : currentStation.stationId, 1);
			if (stationId > 0)
                playStationById(stationId, null, false);
		}

		/**
		 * Example with playlist {10, 20, 30}: from 30 with inc 1, n is 3, which wraps to
		 * playlist[0] = 10; from 10 with inc -1, n is -1, which wraps to playlist[2] = 30. An id
		 * not in the list gives the first entry, and a list of one or none gives 0, which the
		 * callers treat as "do nothing".
		 */
		private int nextStationId(int stationId, int inc) {
			if (playlist == null || playlist.length <= 1)
				return 0; // do nothing

			// Find the current station in playlist and get the next one
			for (int i=0; i < playlist.length; i++) {
				if (playlist[i] == stationId) {
					int n = i + inc;
					if (n < 0)
						return playlist[playlist.length + n];
					else if (n >= playlist.length)
						return playlist[n - playlist.length];
					else
						return playlist[n];
				}
			}
			return playlist[0]; // just play the first one
		}
		
		@Override
		public void onSkipToPrevious() {
			super.onSkipToPrevious();

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "onSkipToPrevious");

			cancelTasks();

            int stationId = nextStationId(currentStation == null ? 0 : currentStation.stationId, -1);
			if (stationId > 0)
                playStationById(stationId, null, false);
		}
		
		/**
		 * cancel(true) also interrupts a task that is already running, and the references are
		 * cleared so a later cancel does nothing.
		 */
		public void cancelTasks() {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			if (searchTask != null) {
				searchTask.cancel(true);
				searchTask = null;
			}
		}

		// Starts the current station again
		public void resumeStation() {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

			// Replays the current station with no playlist and not as an alarm. Used after a
			// quality change and when a new cast route is selected.
			if (currentStation != null)
				service.playerControl.play(currentStation, currentGroup, null, false);
		}

		public void setStation(Station station, StationInfo currentGroup) {
			this.currentStation = station;
			this.currentGroup = currentGroup;
		}

		/**
		 * Keeps the cached station's starred flag in step with the stored value, but only for the
		 * station currently held.
		 */
		public void setFavorite(int stationId, boolean starred) {
			if (currentStation != null && currentStation.stationId == stationId)
				currentStation.starred = starred;
		}

		public void setPlaylistIds(int[] playlist) {
			this.playlist = playlist;
		}
		
		/**
		 * Both checks require at least two ids, and computeActions uses them to offer next and
		 * previous together.
		 */
		public boolean hasPlaylist() {
			return playlist != null && playlist.length > 1;
		}

        public boolean isPlaylistMode() {
        	return playlist != null && playlist.length > 1;
        }

        /**
         * Example: "10,20,30" becomes {10, 20, 30}, and an empty string clears the playlist. An
         * int-array extra, if present, then overrides the string. With neither key the previous
         * playlist stays, and a non-numeric entry throws NumberFormatException.
         */
        private void readPlaylist(Bundle extras) {
            if (extras.containsKey(KEY_PLAYLIST_STR)) {
                String playlistStr = extras.getString(KEY_PLAYLIST_STR);
                if (!TextUtils.isEmpty(playlistStr)) {
                    String[] arr = playlistStr.split(",");
                    playlist = new int[arr.length];
                    for (int i = 0; i < arr.length; i++) {
                        playlist[i] = Integer.parseInt(arr[i]);
                    }
                } else
                    playlist = null;
            }
            if (extras.containsKey(KEY_PLAYLIST))
                playlist = extras.getIntArray(KEY_PLAYLIST);
        }

        private void log(int priority, String message) {
            PlaybackService service = serviceRef.get();
            if (service != null)
                service.log(priority, message);
        }
    }

	/**
	 * Requests and gives up audio focus, and pauses on the becoming-noisy broadcast. Focus changes
	 * are passed to PlayerControl.
	 */
	private static final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;
        private final AudioFocusRequest focusRequest;
        private final IntentFilter noisyFilter;

        private boolean noisyRegistered;

		/**
		 * Holds either the last focus-change code or the last request result. The platform defines
		 * AUDIOFOCUS_REQUEST_GRANTED with the same value as AUDIOFOCUS_GAIN, so after a grant
		 * requestFocus skips asking again until abandonFocus resets this field.
		 */
		private int focusState = AudioManager.AUDIOFOCUS_NONE;
		private final WeakReference<PlaybackService> serviceRef;

		/**
		 * Pauses playback when the audio output is about to become noisy, for example when
		 * headphones are unplugged.
		 */
		private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PlaybackService service = serviceRef.get();
				if (service == null)
					return;
				
				log(Log.VERBOSE, "_noisyAudioReceiver");
				if (service.playerControl != null)
		    		service.playerControl.pausePlayer();
			}
		};

        @SuppressWarnings("deprecation")
		public AudioFocusManager(PlaybackService service) {
            serviceRef = new WeakReference<PlaybackService>(service);

            audioManager = (AudioManager) service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            
            noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

            // API 26 and above use an AudioFocusRequest built once with media attributes; older
            // versions use the stream-based request with this object as listener.
            if (Build.VERSION.SDK_INT >= 26) {
            	AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

            	focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        		.setAudioAttributes(attributes)
        		.setOnAudioFocusChangeListener(this)
        		.build();
            } else
            	focusRequest = null;
            
        }

		@SuppressWarnings("deprecation")
		@Override
		public void onAudioFocusChange(int focusChange) {
			PlaybackService service = serviceRef.get();
            if (service == null)
                return;

			// The raw change code is stored, so a loss makes the next requestFocus ask the system
			// again.
			focusState = focusChange;
            
			switch (focusChange) {
	            case AudioManager.AUDIOFOCUS_GAIN:
	            	log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN");
	            	service.playerControl.onFocusGain();
	                break;
	            case AudioManager.AUDIOFOCUS_LOSS:
	            	log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS");
	            	service.playerControl.onFocusLoss();
	                break;
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	            	log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
	            	service.playerControl.onFocusLossTransient();
	                break;
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            	log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
	            	service.playerControl.onFocusDuck();
	                break;
	            default:
	            	log(Log.INFO, "Unsupported AudioManager.AUDIOFOCUS_* " + focusChange);
			}
		}

        public void registerNoisyReceiver() {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            // The flag guards against registering twice and against unregistering a receiver that
            // is not registered, which would throw IllegalArgumentException.
            if (!noisyRegistered) {
                noisyRegistered = true;
            	log(Log.VERBOSE, "AudioServiceManager.registerNoisyReceiver");
                service.getApplicationContext().registerReceiver(noisyReceiver, noisyFilter);
            }
        }

		@SuppressWarnings("deprecation")
        public boolean requestFocus() {
        	boolean ok;
        	if (focusState == AudioManager.AUDIOFOCUS_GAIN)
        		ok = true;
        	else {
        		// Request audio focus for playback
            	log(Log.VERBOSE, "AudioServiceManager.requestAudioFocus");
                if (Build.VERSION.SDK_INT >= 26)
                	focusState = audioManager.requestAudioFocus(focusRequest);
                else
                	focusState = audioManager.requestAudioFocus(this,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);

                ok = (focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
            return ok;
        }

        public void unregisterNoisyReceiver() {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            if (noisyRegistered) {
                noisyRegistered = false;

            	log(Log.VERBOSE, "AudioServiceManager.unregisterNoisyReceiver");
                service.getApplicationContext().unregisterReceiver(noisyReceiver);
            }
        }

        @SuppressWarnings("deprecation")
		public void abandonFocus() {
        	log(Log.VERBOSE, "AudioServiceManager.abandonAudioFocus");
            focusState = AudioManager.AUDIOFOCUS_NONE;
            if (Build.VERSION.SDK_INT >= 26)
            	audioManager.abandonAudioFocusRequest(focusRequest);
            else
            	audioManager.abandonAudioFocus(this);
        }

        private void log(int priority, String message) {
            PlaybackService service = serviceRef.get();
            if (service != null)
                service.log(priority, message);
        }
    }
	
	// Drives the PlaybackController and listens to it
	private static class PlayerControl {
		/**
		 * Each PlayerControl owns its own state manager and focus manager. The controller it
		 * drives is created per play call and dropped in stopPlayback.
		 */
		private final ServiceStateManager stateManager;
		private final AudioFocusManager audioFocus;
		
		private final WeakReference<PlaybackService> serviceRef; 
		private PlaybackController playback;
        private final PlayerListener playerListener = new PlayerListener();
        
		/*
		 * Position and duration are in milliseconds, -1 if unknown.
		 */
		private long position = -1L;
		private long duration = -1L;

		/**
		 * Elapsed-realtime stamp of the last position report, published as the state's position
		 * update time.
		 */
		private long lastUpdateTime = SystemClock.elapsedRealtime();

        /**
         * Turns controller events into session state, lock handling, foreground changes and
         * notification updates. STOPPED and PAUSED keep the foreground state, while ERROR and
         * ENDED also give up focus and leave the foreground.
         */
        private class PlayerListener implements PlaybackController.Listener {

			private void onLoading() {
				PlaybackService service = serviceRef.get();
				if (service == null)
					return;

				updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);

                service.notificationHelper.updateNotification();
			}

			private void onPaused() {
				PlaybackService service = serviceRef.get();
				if (service == null)
					return;

	            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
	            
	            service.backgroundTasks.stop();
	            stateManager.releaseWifiLock();
    			stateManager.releaseWakeLock();
    			
	    		service.notificationHelper.updateNotification();
			}

			private void onPlaying() {
				PlaybackService service = serviceRef.get();
				if (service == null)
					return;

				// stepVolumeUp still sees the alarm flag here and picks the alarm fade step.
				// Clearing it afterwards means a later error no longer plays the alarm tone.
				stepVolumeUp();
				alarm = false;

                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);

                service.backgroundTasks.start();

    			stateManager.startForegroundService();
			}

			private void onStopped() {
				PlaybackService service = serviceRef.get();
				if (service == null)
					return;

	            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);

	            service.backgroundTasks.stop();
	            stateManager.releaseWifiLock();
    			stateManager.releaseWakeLock();
    			
	    		service.notificationHelper.updateNotification();
			}

			@Override
			public void onRetry(final int retryCount) {
				PlaybackService service = serviceRef.get();
				if (service == null)
					return;

				log(Log.VERBOSE, "onLoadRetry: " + retryCount);

	            reportRetry(retryCount);

	    		service.notificationHelper.updateNotification();
			}

			/**
			 * Publishes the error state, gives up focus and the noisy receiver, stops polling,
			 * releases the locks, leaves the foreground while keeping the notification, and logs
			 * the station id. If the alarm flag is still set, meaning the alarm stream never
			 * reached PLAYING, the device alarm tone plays instead.
			 */
			private void handleError(int errorCode, CharSequence errorMessage) {
				PlaybackService service = serviceRef.get();
				if (service == null)
					return;

	            reportError(errorCode, errorMessage);

	            audioFocus.unregisterNoisyReceiver();
				audioFocus.abandonFocus();

				service.backgroundTasks.stop();
				stateManager.releaseWifiLock();
    			stateManager.releaseWakeLock();

    			stateManager.pauseForeground();
	    		service.notificationHelper.updateNotification();

                int stationId = service.getCurrentStationId();
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString(ANALYTICS_ITEM_CONTENT_TYPE, ANALYTICS_CONTENT_PLAY_RADIO_ERROR);
                analyticsBundle.putString(ANALYTICS_ITEM_ID, String.valueOf(stationId));
                service.app.getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_SELECT, analyticsBundle);

                if (alarm)
                    startAlarmTone();
			}

			public void onError(int errorCode, CharSequence errorMessage) {
				handleError(errorCode, errorMessage);
			}

			private void onEnded() {
				PlaybackService service = serviceRef.get();
				if (service == null)
					return;

				updatePlaybackState(PlaybackStateCompat.STATE_NONE);
				
		    	audioFocus.unregisterNoisyReceiver();
				audioFocus.abandonFocus();
				
				service.backgroundTasks.stop();
				stateManager.releaseWifiLock();
    			stateManager.releaseWakeLock();
    			
    			stateManager.pauseForeground();
	    		service.notificationHelper.updateNotification();
			}

			/**
			 * The position and duration are recorded before dispatching, so the state published by
			 * each handler already carries them.
			 */
			@Override
			public void onStateChanged(PlaybackController.PlaybackState state, long seekPosition, long duration) {
				PlaybackService service = serviceRef.get();
				if (service == null)
						return;

				log(Log.VERBOSE, "onStateChanged: " + state.name() + "; seek: " + seekPosition + "; " + duration);
				updatePosition(seekPosition, duration);

				switch (state) {
				case STOPPED:
					onStopped();
					break;
				case LOADING:
					onLoading();
					break;
				case PLAYING:
					onPlaying();
					break;
                case ERROR:
					handleError(PlaybackStateCompat.ERROR_CODE_APP_ERROR, service.getString(R.string.stateError));
                    break;
				case PAUSED:
					onPaused();
					break;
				case ENDED:
					onEnded();
                    break;
				default:
					break;
				}
			}

			@Override
			public void onPositionChanged(long seekPosition, long duration) {
				PlaybackService service = serviceRef.get();
				if (service == null)
					return;

				log(Log.VERBOSE, "onSeek: seek: " + seekPosition + "; " + duration);
                
				// Republishes the current state code with the new position. The notification is
				// rebuilt only while playing, where the chronometer depends on it.
				updatePosition(seekPosition, duration);
                
				int state = service.getPlaybackStateCode();
                updatePlaybackState(state);

				if (state == PlaybackStateCompat.STATE_PLAYING) // update only playing state
					service.notificationHelper.updateNotification();
			}
		}


		/**
		 * Current volume from 0 to 1 and the fade step per tick. A positive step fades in, a
		 * negative one fades out, and 0 means no fade is scheduled.
		 */
		private float volume = 1f;
		private float volumeStep;
		private final Handler fadeHandler = new Handler();
		/**
		 * Runs every 500 ms while fading. Example with a step of 0.1 from 0.05: 0.15, 0.25 and so
		 * on until a value above 1, which is clamped to 1. A value below 0 during fade-out clears
		 * the timer state and pauses. A step of 0 or a missing player ends the fade.
		 */
		private final Runnable fadeRunnable = new Runnable() {
			@Override
			public void run() {
				if (volumeStep == 0)
					return; // canceled
				if (playback == null) {
					volumeStep = 0;
					return; // canceled
				}
				float newVolume = volume + volumeStep;
				if (newVolume > 1f) {
					setVolume(1f);
					volumeStep = 0;
				} else if (newVolume < 0f) {
					resetToTimerState();

					volumeStep = 0; 
				} else {
					setVolume(newVolume);
					fadeHandler.postDelayed(this, 500L);
				}
			}
		};
		
		private final Handler timerHandler = new Handler();
		/**
		 * When the sleep timer fires it fades the volume out, and the fade then pauses playback.
		 */
		private final Runnable timerRunnable = new Runnable() {
			@Override
			public void run() {
				log(Log.VERBOSE, "Timer: stop");
				fadeOutVolume();
			}
		};

		/**
		 * True from play(isAlarm=true) until playback reaches PLAYING or the user acts. It selects
		 * the alarm fade step and decides whether an error plays the alarm tone.
		 */
		private boolean alarm;
		private Ringtone alarmTone;

        /**
         * Set only by a transient focus loss, so onFocusGain resumes just the playback that focus
         * handling paused.
         */
        private boolean pausedForFocus;

        private final ConnectivityManager connectivity;

        public PlayerControl(PlaybackService service) {
			serviceRef = new WeakReference<PlaybackService>(service);
			audioFocus = new AudioFocusManager(service);
			stateManager = new ServiceStateManager(service);

			connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

        
		private void resetPosition() {
			position = -1L;
			duration = -1L;
		}
		
		
		private void setVolume(float newVolume) {
			volume = newVolume;
			if (playback != null)
				playback.setVolume(newVolume);
		}

        /**
         * Resets the alarm flag and position, then stops the controller and detaches its listener
         * so the old player sends no more events. A playing alarm tone is stopped and its sleep
         * timer cleared. Focus, the noisy receiver, polling and both locks are released.
         */
        private void stopPlayback() {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            alarm = false;

            resetPosition();
    		if (playback != null) {
    			playback.stop();
    			playback.setListener(null);
    			playback = null;
    			updatePlaybackState(PlaybackStateCompat.STATE_NONE);
    		}

            if (alarmTone != null) {
                alarmTone.stop();
                alarmTone = null;

                clearSleepTimer();
                updatePlaybackState(PlaybackStateCompat.STATE_NONE);
            }

    		audioFocus.unregisterNoisyReceiver();
    		audioFocus.abandonFocus();

    		service.backgroundTasks.stop();
    		stateManager.releaseWifiLock();
			stateManager.releaseWakeLock();
		}

		// Clears the timer from the state and pauses
		private void resetToTimerState() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			// Clears the timer only from the session state; the stored timer end is left as it is.
			service.playbackState = service.buildPlaybackState(0L);
			service.mediaSession.setPlaybackState(service.playbackState.build());
			pausePlayer();
		}

        /**
         * Starts a fade-out from the VOLUME_STEP_TIMER config. If already silent or already fading
         * out it pauses at once, and with a step of 0 or below it pauses without fading. A fade-in
         * in progress just has its step flipped negative, because its runnable is already
         * re-posting itself.
         */
        private void fadeOutVolume() {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

			if (volume <= 0f || volumeStep < 0) {
				resetToTimerState();
				return;
			}
			int step = service.app.getIntConfig("VOLUME_STEP_TIMER");
			if (step > 0) {
				if (volumeStep == 0)
					fadeHandler.postDelayed(fadeRunnable, 500L);
				volumeStep = (float) -step / 100f;
			} else {
				resetToTimerState();
			}
		}

		/**
		 * Pauses without giving up focus and marks the pause, so the next focus gain resumes.
		 */
		public void onFocusLossTransient() {
			if (playback != null) {
				playback.pause();
				pausedForFocus = true;
			}
		}

		public void onFocusDuck() {
			setVolume(.2f);
		}

		/**
		 * Gives up focus and the noisy receiver and leaves the foreground while keeping the
		 * notification. The locks are released later by the PAUSED event.
		 */
		public void pausePlayer() {
			alarm = false;

			if (playback != null)
				playback.pause();

			audioFocus.unregisterNoisyReceiver();
			audioFocus.abandonFocus();
			stateManager.pauseForeground();
		}

		/**
		 * Re-posts a stored timer that has not yet passed and returns its end, for example an end
		 * ten minutes ahead posts 600,000 ms. A past or missing end returns 0 and leaves the
		 * stored value untouched.
		 */
		public long readSleepTimer() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return 0L;

			long timerEnd = PreferenceManager.getDefaultSharedPreferences(service).getLong(KEY_TIMER_END_TIME, 0L);
			long time = System.currentTimeMillis();
			if (timerEnd > time) {
				timerHandler.postDelayed(timerRunnable, timerEnd - time);
				return timerEnd;
			}
			return 0L;
		}

        public void cancelSleepTimer() {
			timerHandler.removeCallbacks(timerRunnable);
		}

		public void refreshForeground() {
			stateManager.refreshForeground();
		}

		public void startForegroundService() {
			stateManager.startForegroundService();
		}

		/**
		 * Release everything and destroy self
		 */
		public void destroyPlayer() {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

			// Order: stop playback first, then route discovery, deactivate the session, leave the
			// foreground and stop the service, and finally cancel the notification.
			stopPlayback();
			
			service.castRouteCallback.stopDiscovery();

            if (service.mediaSession.isActive())
				service.mediaSession.setActive(false);
    		
    		stateManager.stopService();

			service.notificationHelper.cancel();
		}

		/**
		 * Cancels the pending timer, republishes state without timer actions, and removes the
		 * stored end time.
		 */
		public void clearSleepTimer() {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            alarm = false;
            
			cancelSleepTimer();

			service.updateTimerState(0L);

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
			editor.remove(KEY_TIMER_END_TIME);
            editor.apply();
		}

		/**
		 * A permanent loss pauses, and clearing the flag stops a later gain from resuming.
		 */
		public void onFocusLoss() {
			pausePlayer();
			pausedForFocus = false;
		}
		
		private void updatePlaybackState(int state) {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			service.updatePlaybackState(state, position, duration, lastUpdateTime, 0, 0, null);
		}
		
		private void reportRetry(int retryCount) {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			service.updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, position, duration, lastUpdateTime, retryCount, 0, null);
		}

        /**
         * stopPlayback runs first and clears the alarm flag, so isAlarm is set after it. A station
         * without a stream URL returns silently after the old playback has been stopped.
         */
        public void play(Station station, StationInfo currentGroup, int[] playlist, boolean isAlarm) {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

			stopPlayback();

			alarm = isAlarm;

			String url = service.app.getStreamUrl(station);
			if (TextUtils.isEmpty(url))
				return;
			// Quality is only added to URLs that already have parameters. Example: "...?id=1" on a
			// metered network with no quality set becomes "...?id=1&quality=sq"; otherwise "hq" is
			// used. The chosen quality is stored on the station.
			if (url.contains("?")) { // contains params
				if (station.getQuality() == null)
					station.setQuality(getNetworkQuality());
				if (station.getQuality() != null)
					url += "&quality=" + station.getQuality();
			}

            // The duration field is -1 here because stopPlayback reset it, so the metadata starts
            // with an unknown duration.
            service.updateMetadata(station, currentGroup, duration, playlist);

            service.castRouteCallback.startDiscovery();
			playback = createPlayer(station, service.mediaSession.getController().getMetadata());

			if (playback == null) {
				log(Log.INFO, "PlayerControl.play: _createPlayer() == null");

				playerListener.onError(PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED, "Media format not supported");
				return;
			}
			pausedForFocus = false;
			// The focus request comes after the player is created; if focus is denied, the player
			// is kept but not loaded and the error path runs.
			if (!audioFocus.requestFocus()) {
				log(Log.WARN, "PlayerControl.play: requestAudioFocus() == false");
				playerListener.onError(PlaybackStateCompat.ERROR_CODE_ACTION_ABORTED, "Audio Focus request error");
				return;
			}

            audioFocus.registerNoisyReceiver();
			stateManager.acquireWakeLock();
			stateManager.acquireWifiLock();

            updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);

            if (!service.mediaSession.isActive())
				service.mediaSession.setActive(true);
			
			log(Log.VERBOSE, "PlayerControl.play: type " + station.streamType + "; " + url);
			playback.load(url);

            // With a positive fade step the stream starts at 0.05 and onPlaying fades it up.
            // Without one only the field is set to 1 and the player keeps its own volume.
            int fadeStep = service.app.getIntConfig(alarm ? "VOLUME_STEP_ALARM" : "VOLUME_STEP_NORMAL");
            if (fadeStep > 0)
                setVolume(.05f);
			else
				volume = 1f;

			stateManager.startForegroundService();

			saveLastStation(service, station.stationId, playlist);
		}

		/**
		 * Three paths: an existing player is resumed after getting focus, starting at 0.2 when
		 * fading is configured; with no player but a known station it plays from scratch; with
		 * neither, and MEDIA_BUTTON_AUTOPLAY on, the last stored station and playlist are played.
		 */
		public void resume(Station station, StationInfo currentGroup) {
			PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            alarm = false;

			if (playback != null) {
				pausedForFocus = false;
				if (audioFocus.requestFocus()) {
					audioFocus.registerNoisyReceiver();
					stateManager.acquireWakeLock();
					stateManager.acquireWifiLock();

					int step = service.app.getIntConfig("VOLUME_STEP_NORMAL");
					if (step > 0)
						setVolume(.2f);
					playback.play();
				} else {
					log(Log.WARN, "PlayerControl.resume: requestAudioFocus() == false");
					playerListener.onError(PlaybackStateCompat.ERROR_CODE_ACTION_ABORTED, "Audio Focus request error");
				}
				return;
			} else if (station != null) {
					play(station, currentGroup, null, false);
					return;
			}
			// No player and no station: start the last played one if allowed
			if (service.app.getBooleanConfig("MEDIA_BUTTON_AUTOPLAY")) {
				Pair<Integer, int[]> state = loadLastStation(service);
				if (state != null) {
					service.mediaSessionCallback.setPlaylistIds(state.second);
					service.mediaSessionCallback.playStationById(state.first, state.second, false);

                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString(ANALYTICS_ITEM_CONTENT_TYPE, ANALYTICS_CONTENT_AUTOPLAY);
                    analyticsBundle.putString(ANALYTICS_ITEM_ID, String.valueOf(state.first));
                    service.app.getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_SELECT, analyticsBundle);
                }
			}
		}

        public void seekPlayer(long pos) {
			alarm = false;

            if (playback != null)
				playback.seekTo(pos);
		}
		
		public void startSleepTimer(int sec) {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			alarm = false;

			timerHandler.removeCallbacks(timerRunnable);
			// The long multiplier keeps the millisecond delay in long arithmetic for any int
			// seconds. The end time is stored so readSleepTimer can restore it after the service
			// is recreated.
			long delay = sec * 1000L;
			timerHandler.postDelayed(timerRunnable, delay);
			
			long end = System.currentTimeMillis() + delay;

			service.updateTimerState(end);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
			editor.putLong(KEY_TIMER_END_TIME, end);
            editor.apply();
		}

		/**
		 * Resumes only playback paused by a transient loss. Otherwise it raises the volume back,
		 * which ends ducking by fading up or by setting 1.
		 */
		public void onFocusGain() {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            if (playback != null && pausedForFocus) {
				stateManager.acquireWakeLock();
				stateManager.acquireWifiLock();
				
				int step = service.app.getIntConfig("VOLUME_STEP_NORMAL");
				if (step > 0)
					setVolume(.2f);
				playback.play();
			} else {
				stepVolumeUp();
			}
			
			pausedForFocus = false;
		}

		private void reportError(int errorCode, CharSequence errorMessage) {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			service.updatePlaybackState(PlaybackStateCompat.STATE_ERROR, position, duration, lastUpdateTime, 0, errorCode, errorMessage);
		}

		/**
		 * A duration of 0 or less marks a live stream, and both values become -1. The session
		 * metadata is republished only when the duration actually changes.
		 */
		private void updatePosition(long seekPosition, long duration) {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			lastUpdateTime = SystemClock.elapsedRealtime();

			if (duration <= 0) {
				seekPosition = -1L;
				duration = -1L;
			}
			
			if (this.duration != duration)
				service.updateDuration(duration);

			this.position = seekPosition;
			this.duration = duration;
		}

        /**
         * Runs only below full volume and when not already fading in. A fade-out in progress is
         * turned into a fade-in by changing the step's sign. The runnable is posted only from a
         * step of 0, since any other step means it is already scheduled.
         */
        private void stepVolumeUp() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			if (volume + .01f < 1f && volumeStep <= 0) {
				int step = service.app.getIntConfig(alarm ? "VOLUME_STEP_ALARM" : "VOLUME_STEP_NORMAL");
				if (step > 0) {
					setVolume(volume);
					if (volumeStep == 0)
						fadeHandler.postDelayed(fadeRunnable, 500L);
					volumeStep = (float) step / 100f;
				} else
					setVolume(1f);
			}
		}

		/**
		 * Stream types 3, 4 and 5 get no player, which play reports as "not supported". For the
		 * other types, an active remote-playback route gets a route player, with type 2 sent as
		 * audio/m4a and the others as audio/mpeg; otherwise a local player is used.
		 */
		private PlaybackController createPlayer(Station station, MediaMetadataCompat metadata) {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return null;

			MediaRouter.RouteInfo route = service.castRouteCallback.getActiveRoute();
			int streamType = station.streamType;
			PlaybackController playback;
			if (streamType != 3 && streamType != 4 && streamType != 5) {
				if (route != null) {
					String mimeType = streamType != 2 ? (streamType != 5 ? "audio/mpeg" : "application/x-mpegURL") : "audio/m4a";
					playback = new MediaRouterPlayerImpl(service, route, metadata, mimeType);
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString(ANALYTICS_ITEM_CONTENT_TYPE, ANALYTICS_CONTENT_CAST_CREATE);
                    analyticsBundle.putString(ANALYTICS_ITEM_ID, String.valueOf(station.stationId));
                    service.app.getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_SELECT, analyticsBundle);
				} else {
					ExoPlayerImpl exoPlayer = new ExoPlayerImpl(service);
					playback = exoPlayer;
					String userAgent = service.app.getConfig("PLAYER_USER_AGENT");
					if (!TextUtils.isEmpty(userAgent))
						exoPlayer.setUserAgent(userAgent);

                    if (station.streamType == 5)
						exoPlayer.setStreamType(ExoPlayerImpl.StreamType.HLS);

                    // The application-level override wins when set; otherwise the DISABLE_OK_HTTP
                    // config decides which data source the local player uses.
                    Boolean disableOkHttp = service.app.getDisableOkHttp();
                    if (disableOkHttp == null)
						disableOkHttp = service.app.getBooleanConfig("DISABLE_OK_HTTP");
                    log(Log.VERBOSE, "ExoPlayer: disable OkHttp: " + disableOkHttp);
					exoPlayer.setUseDefaultDataSource(disableOkHttp);
				}
			} else {
				playback = null;
			}
			
			if (playback != null)
				playback.setListener(playerListener);
			return playback;
		}
		
		/**
		 * Stores the station id, and the playlist only when one is given, cut to
		 * LIST_PREFETCH_SIZE ids. For example, 50 ids with a maximum of 20 keep the first 20. A
		 * null playlist leaves the stored one unchanged.
		 */
		private void saveLastStation(PlaybackService service, int stationId, int[] playlist) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
			editor.putInt(KEY_LAST_STATION_ID, stationId);
			if (playlist != null) {
				int max = service.app.getIntConfig("LIST_PREFETCH_SIZE");
				if (playlist.length > max) {
                    editor.putString(KEY_LAST_PLAYLIST_STR, Strings.join(",", Arrays.copyOf(playlist, max)));
				} else
                    editor.putString(KEY_LAST_PLAYLIST_STR, Strings.join(",", playlist));
			}
            editor.apply();
		}
		
		/**
		 * Returns null when no station was stored, and a null playlist when the stored string is
		 * missing or empty. A non-numeric stored entry throws NumberFormatException.
		 */
		private Pair<Integer, int[]> loadLastStation(PlaybackService service) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);

            int stationId = prefs.getInt(KEY_LAST_STATION_ID, 0);
			if (stationId <= 0)
				return null;
		
			String playlistStr = prefs.getString(KEY_LAST_PLAYLIST_STR, null);
			
			if (TextUtils.isEmpty(playlistStr))
				return Pair.create(stationId, null);

			String[] arr = playlistStr.split(",");
			int[] playlist = new int[arr.length];
			for (int i=0; i < arr.length; i++) {
				playlist[i] = Integer.parseInt(arr[i]);
			}
			return Pair.create(stationId, playlist);
		}

        /**
         * Plays the device's default alarm sound and starts a 60-second sleep timer. It reports
         * PLAYING so the session and notification show the tone. A SecurityException from play is
         * logged and the tone is not started.
         */
        private void startAlarmTone() {
            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "_startAlarmTone()");

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (notification == null)
                return;
            alarmTone = RingtoneManager.getRingtone(service.getApplicationContext(), notification);
            if (alarmTone != null) {
                log(Log.DEBUG, "_startAlarmTone(): play");
                try {
                    alarmTone.play();
                    startSleepTimer(60);
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    service.notificationHelper.updateNotification();
                } catch (SecurityException e) {
                    Log.w(TAG, e);
                    log(Log.WARN, e.getMessage());
                }
            }
        }

        private String getNetworkQuality() {
        	// Metered networks get "sq" and others "hq".
        	return ConnectivityManagerCompat.isActiveNetworkMetered(connectivity) ? "sq" : "hq";
        }

        private void log(int priority, String message) {
            PlaybackService service = serviceRef.get();
            if (service != null)
                service.log(priority, message);
        }
	}

	/**
	 * Fetches the current track info from the station's info URL and turns the JSON into a bundle.
	 * lastUpdated is sent back so the server can tell what the client already has, and retryCount
	 * counts consecutive failures across restarted copies.
	 */
	private static class PollingTask extends PooledAsyncTask<String, Void, Bundle> {
        private final WeakReference<PlaybackService> serviceRef;
        private final int stationId;
        private final String pollingUrl;
        
        private long lastUpdated;
        private int retryCount = 0;

        /**
         * A task instance can only run once, so each restart builds a copy that carries the
         * service, station, URL, last update and retry count.
         */
        public PollingTask(PollingTask task) {
            this(task.serviceRef.get(), task.stationId, task.pollingUrl, task.lastUpdated);
            this.retryCount = task.retryCount;
        }

        public PollingTask(PlaybackService service, int stationId, String pollingUrl,
                                    long lastUpdated) {
            serviceRef = new WeakReference<>(service);
            this.stationId = stationId;
            this.pollingUrl = pollingUrl;
            this.lastUpdated = lastUpdated;
        }

        public AsyncTask<String, Void, Bundle> restart() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return null;

            return executeOnPool(pollingUrl);
        }

		/**
		 * Returns null on a missing URL, an I/O error or a number-format error, and an empty
		 * bundle on any status other than 200 or 202. onPostExecute treats both the same way.
		 */
		@Override
		protected Bundle doInBackground(String... params) {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return null;
			
			String urlString = params[0];
			if (TextUtils.isEmpty(urlString))
				return null;

			Bundle bundle;
			HttpURLConnection urlConnection = null;
			
			try {
				// Example: a lastUpdated of 0 sends the request to the info URL followed by
				// "?l=0". Redirects and caches are off, the connect timeout is 10 s and the read
				// timeout 5 minutes.
				URL url = new URL(urlString + "?l=" + lastUpdated);
				log(Log.VERBOSE, "PollingTask.doInBackground: " + url);
				urlConnection = (HttpURLConnection) url.openConnection();
		        urlConnection.setConnectTimeout(10 * 1000);
		        urlConnection.setReadTimeout(5 * 60 * 1000);
		        urlConnection.setInstanceFollowRedirects(false);
		        urlConnection.setUseCaches(false);
		        
		        int responseCode = urlConnection.getResponseCode();
		        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
		        	InputStream inputStream = urlConnection.getInputStream();
					BufferedInputStream input = new BufferedInputStream(inputStream);
					
					JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
					try {
						SimpleBundleParser parser = new SimpleBundleParser();
						bundle = parser.parse(reader);
					} finally {
						reader.close();
					}
		        } else {
		        	log(Log.WARN, responseCode + " " + urlConnection.getResponseMessage());
		        	bundle = Bundle.EMPTY;
		        }
			} catch (IOException e) {
				log(Log.VERBOSE, "PollingTask.doInBackground: IOException: " + e.getMessage());
				Log.w(TAG, e);
				return null;
			} catch (NumberFormatException e) {
				log(Log.WARN, "PollingTask.doInBackground: NumberFormatException: " + e.getMessage());
				Log.w(TAG, e);
				return null;
	        } finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return bundle;
		}
		
		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);

			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			// A failure schedules a restart after 20 s while the count before incrementing is
			// below 5, which allows five retries. The sixth consecutive failure resets the title
			// to the group title instead. A success resets the count, shows the title, and polls
			// again at once only when the server returned an "updated" value above 0.
			if (bundle == null || bundle.isEmpty()) {
				if (retryCount++ < 5)
                    service.backgroundTasks.scheduleRestart();
				else {
                    service.updateTrackTitle(null);
					service.notificationHelper.updateNotification();
				}
			} else {
				retryCount = 0;
                service.updateTrackTitle(bundle.getString("title"));
				service.notificationHelper.updateNotification();
				lastUpdated = bundle.getLong("updated");
				if (lastUpdated > 0)
                    service.backgroundTasks.restartPolling();
			}
		}

        private void log(int priority, String message) {
            PlaybackService service = serviceRef.get();
            if (service != null)
                service.log(priority, message);
        }
    }
	
	/**
	 * Builds the media-style notification from the session's current metadata and state and posts
	 * it under the shared id. Playback is "playing" when the state offers ACTION_PAUSE, which
	 * makes the notification ongoing and not clearable.
	 */
	private static class NotificationHelper {

        private final WeakReference<PlaybackService> serviceRef;
        private final NotificationManagerCompat notificationManagerCompat;

        private final PendingIntent mediaButtonIntent;
        private final NotificationCompat.Action closeAction;
        private final NotificationCompat.Action stopAction;
        private final NotificationCompat.Action pauseAction;
        private final NotificationCompat.Action playAction;
        private final NotificationCompat.Action previousAction;
        private final NotificationCompat.Action nextAction;

		public NotificationHelper(PlaybackService service) {
			serviceRef = new WeakReference<>(service);

			notificationManagerCompat = NotificationManagerCompat.from(service);

			if (Build.VERSION.SDK_INT >= 26)
				createChannel(service);

			// The STOP media-button intent is used for the close action, the swipe-away delete
			// intent and the cancel button. The action labelled stop sends a pause key, as
			// pauseAction does.
			mediaButtonIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP);
			PendingIntent pauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE);
			closeAction = new NotificationCompat.Action(R.drawable.ic_close_white_48dp, service.getString(R.string.closePlay), mediaButtonIntent);
			stopAction = new NotificationCompat.Action(R.drawable.ic_stop_white_48dp, service.getString(R.string.stopPlay), pauseIntent);
			pauseAction = new NotificationCompat.Action(android.R.drawable.ic_media_pause, service.getString(R.string.pausePlay), pauseIntent);
			playAction = new NotificationCompat.Action(android.R.drawable.ic_media_play, service.getString(R.string.startPlay), MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY));
			previousAction = new NotificationCompat.Action(android.R.drawable.ic_media_previous, service.getString(R.string.previousPlay), MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
			nextAction = new NotificationCompat.Action(android.R.drawable.ic_media_next, service.getString(R.string.nextPlay), MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
		}

        public void cancel() {
	        log(Log.VERBOSE, "NotificationManager.cancel");
	        
	        notificationManagerCompat.cancel(NOTIFICATION_ID);
        }

		/**
		 * Low importance keeps the channel silent. It is created on each construction on API 26
		 * and above.
		 */
		private void createChannel(Context context) {
	        NotificationChannel channel = new NotificationChannel(
	        		CHANNEL_ID,
	                "Playback",
	                NotificationManager.IMPORTANCE_LOW);

	        NotificationManager notificationManager = context.getApplicationContext().getSystemService(NotificationManager.class);
	        if (notificationManager != null)
	        	notificationManager.createNotificationChannel(channel);
	    }

		// Create a notification for the current MediaSession state
		public Notification buildNotification() {
			NotificationCompat.Builder builder;
			PlaybackService service = serviceRef.get();
			if (service == null)
				return null;

			builder = new NotificationCompat.Builder(service, CHANNEL_ID);

			builder.setSmallIcon(R.drawable.ic_notification_small);
			builder.setTicker(service.getString(R.string.APP_NAME));

			builder.setCategory(Notification.CATEGORY_SERVICE);
			builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setDeleteIntent(mediaButtonIntent);

			MediaControllerCompat controller = service.mediaSession.getController();
			MediaMetadataCompat metadata = controller.getMetadata();

			PlaybackStateCompat playbackState = controller.getPlaybackState();
			long actions = playbackState == null ? 0 : playbackState.getActions();

			boolean bPlaying = (actions & PlaybackStateCompat.ACTION_PAUSE) != 0;
			
			// bPlaying is true only for PLAYING and BUFFERING, the states where computeActions
			// adds ACTION_PAUSE.
			builder.setOngoing(bPlaying);
			
			builder.setContentIntent(controller.getSessionActivity());

			if (metadata != null) {
				MediaDescriptionCompat description = metadata.getDescription();
				builder.setContentTitle(description.getTitle());

				CharSequence statusText = getStatusText(service, playbackState, description.getSubtitle());
				if (!TextUtils.isEmpty(statusText))
					builder.setContentText(statusText);
				
				CharSequence subtitle = description.getDescription();
				if (!TextUtils.isEmpty(subtitle) && Build.VERSION.SDK_INT >= 21)
					builder.setSubText(subtitle);

				Bitmap largeIcon = description.getIconBitmap();
				if (largeIcon != null)
					builder.setLargeIcon(largeIcon);
			}

			// Indexes of the actions shown in the compact view; "previous" is not among them
			List<Integer> notificationActions = new ArrayList<>(3);
			// Example: with previous offered, previous sits at 0 and play or pause at 1, so the
			// compact view shows indexes 1, 2 (next) and 3 (close). Without previous it shows 0, 1
			// and 2.
			int index = 0;
			if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
				builder.addAction(previousAction);
				index = 1;
			}

			// Seekable playback gets a pause button. A live stream while playing gets the
			// stop-labelled action instead, and a stopped player gets play.
			if (bPlaying) {
				if ((actions & PlaybackStateCompat.ACTION_SEEK_TO) != 0)
					builder.addAction(pauseAction);
				else
					builder.addAction(stopAction);
			} else {
				builder.addAction(playAction);
			}
			notificationActions.add(index++);

			if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
				builder.addAction(nextAction);
				notificationActions.add(index++);
			}

			// The close action's index is added without incrementing because it is the last one.
			if ((actions & PlaybackStateCompat.ACTION_STOP) != 0) {
				builder.addAction(closeAction);
				notificationActions.add(index);
			}

			androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
			style.setMediaSession(service.getSessionToken());
			style.setShowActionsInCompactView(Strings.toIntArray(notificationActions));

			if (!bPlaying) {
				style.setShowCancelButton(true);
				style.setCancelButtonIntent(mediaButtonIntent);
			}

			builder.setStyle(style);

			// Show the elapsed time of a seekable playback
			if (bPlaying && (actions & PlaybackStateCompat.ACTION_SEEK_TO) != 0 && Build.VERSION.SDK_INT >= 21) {
				long position = playbackState.getPosition();
				long updateTime = playbackState.getLastPositionUpdateTime();

				builder.setUsesChronometer(true);
				// The "when" time is the wall-clock moment the playback position was 0, so the
				// chronometer counts the position. Example: a position of 60,000 ms last updated
				// 5,000 ms ago gives now minus 65,000 ms.
				builder.setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - updateTime) - position);
                builder.setShowWhen(true);
            } else {
				builder.setWhen(0L);
                builder.setShowWhen(false);
            }
			Notification notification;
			try {
				notification = builder.build();
			} catch (NullPointerException e) {
                Log.w(TAG, e);
                log(Log.WARN, e.getMessage());
				return null;
			}
			
			// FLAG_NO_CLEAR is added on top of setOngoing so that clearing all notifications does
			// not remove it while playing.
			if (bPlaying) {
				notification.flags |= Notification.FLAG_NO_CLEAR;
			}
			return notification;
		}

        /**
         * Rebuilds and posts the notification. A null build is skipped and a runtime error from
         * the notification manager is logged.
         */
        public void updateNotification() {
            log(Log.VERBOSE, "NotificationManager.update");
            
	        Notification notification = buildNotification();
	        if (notification != null) {
	        	try {
					notificationManagerCompat.notify(NOTIFICATION_ID, notification);
				} catch (RuntimeException e) {
                    Log.w(TAG, e);
                    log(Log.WARN, e.getMessage());
				}
	        }
        }

        private void log(int priority, String message) {
            PlaybackService service = serviceRef.get();
            if (service != null)
                service.log(priority, message);
        }
	}
	
	/**
	 * Runs the ping loop and the track-info polling while playback is active. start and stop are
	 * driven by the PLAYING, PAUSED, STOPPED, ERROR and ENDED events.
	 */
	private static class BackgroundTaskManager {
		private final WeakReference<PlaybackService> service;
		private final Handler pingHandler = new Handler();
		private final Handler restartHandler = new Handler();

        private PollingTask pollingTask;
        private boolean running;

        /**
         * Every 300,000 ms, which is 5 minutes, it queues a ping job for the station's ping URL.
         * If the state lacks ACTION_PAUSE or there is no station, it returns without re-posting,
         * so pings resume only on the next start.
         */
        private final Runnable pingRunnable = new Runnable() {
	        @Override
			public void run() {
	            PlaybackService service = BackgroundTaskManager.this.service.get();
	            if (service == null)
	                return;

				PlaybackStateCompat playbackState = service.mediaSession.getController().getPlaybackState();
				if (playbackState == null)
					return;
				long actions = playbackState.getActions();
				// while playing or pre-playing but not paused
				if ((actions & PlaybackStateCompat.ACTION_PAUSE) == 0)
					return;
				
				int stationId = service.getCurrentStationId();
				
				if (stationId <= 0)
					return;

                log(Log.VERBOSE, "BackgroundTaskManager.ping()");
				
				Intent intent = WorkerService.createPingIntent(getPingUrl(service));
				JobService.enqueue(service, intent);
				
				pingHandler.postDelayed(this, 300000L);
	        }
		};

	    private final Runnable restartRunnable = new Runnable() {
	        @Override
			public void run() {
                PlaybackService service = BackgroundTaskManager.this.service.get();
	            if (service == null)
	                return;

                // Restarts only after the previous poll has finished, so two polls never run at
                // once.
                if (pollingTask != null && pollingTask.getStatus() == AsyncTask.Status.FINISHED) {
		            log(Log.VERBOSE, "restartPolling()");

		            restartPolling();
				}
	        }
		};

        public BackgroundTaskManager(PlaybackService service) {
			this.service = new WeakReference<PlaybackService>(service);
		}

        /**
         * Replaces the task with a copy that keeps its retry count and last update, and runs it.
         */
        public void restartPolling() {
			if (pollingTask != null) {
				pollingTask = new PollingTask(pollingTask);
				pollingTask.restart();
	        }
		}

	    /**
	     * The running flag makes repeated PLAYING events do nothing until stop. A new start
	     * cancels any pending restart and old poll, then polls from lastUpdated 0 when a station
	     * is current; the first ping comes after 5 minutes.
	     */
	    public void start() {
	        PlaybackService service = this.service.get();
	        if (service == null)
	            return;

            if (running)
	        	return;
			running = true;
			
            log(Log.VERBOSE, "BackgroundTaskManager.start()");
			
			pingHandler.postDelayed(pingRunnable, 300000L);

			restartHandler.removeCallbacks(restartRunnable);
	
			if (pollingTask != null)
				pollingTask.cancel(true);

			int stationId = service.getCurrentStationId();
			String trackInfoUrl = getTrackInfoUrl(service);
			
			if (stationId > 0) {
				pollingTask = new PollingTask(service, stationId, trackInfoUrl, 0L);
				pollingTask.restart();
			}
	    }
		
		/**
		 * Removes pending pings and restarts, cancels the poll and allows start to run again.
		 */
		public void stop() {
	        PlaybackService service = this.service.get();
	        if (service == null)
	            return;

            log(Log.VERBOSE, "BackgroundTaskManager.stop()");

	    	pingHandler.removeCallbacks(pingRunnable);
			restartHandler.removeCallbacks(restartRunnable);

            if (pollingTask != null) {
				pollingTask.cancel(true);
				pollingTask = null;
			}

			running = false;
		}

        /**
         * Each call posts another delayed restart; restartRunnable ignores restarts while a poll
         * is still running.
         */
        public void scheduleRestart() {
            restartHandler.postDelayed(restartRunnable, 20 * 1000L);
        }

        private String getPingUrl(PlaybackService service) {
	    	MediaMetadataCompat metadata = service.mediaSession.getController().getMetadata();
	    	if (metadata == null)
			    return null;
	    	return metadata.getString(KEY_PING_URL);
	    }

	    private String getTrackInfoUrl(PlaybackService service) {
	    	MediaMetadataCompat metadata = service.mediaSession.getController().getMetadata();
	    	if (metadata == null)
			    return null;
	    	return metadata.getString(KEY_TRACK_INFO_URL);
	    }
		
        private void log(int priority, String message) {
            PlaybackService service = this.service.get();
            if (service != null)
                service.log(priority, message);
        }
    }
	
	/**
	 * Watches remote-playback routes so that play can send a stream to a selected route, and
	 * resumes the station when a new route is selected while something was playing.
	 */
	private static class CastRouteCallback extends MediaRouter.Callback {
		private final WeakReference<PlaybackService> serviceRef;
		private final MediaRouter mediaRouter;
		private final MediaRouteSelector routeSelector;

		private MediaRouter.RouteInfo selectedRoute;
		private boolean resumePlayback;
		private boolean started;

        public CastRouteCallback (PlaybackService service, MediaSessionCompat mediaSession) {
			serviceRef = new WeakReference<>(service);
			MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
			builder.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
			routeSelector = builder.build();

			mediaRouter = MediaRouter.getInstance(service);
			mediaRouter.setMediaSessionCompat(mediaSession);
		}

	    /**
	     * Returns the stored route only while it is still selected, supports remote playback, and
	     * CAST_ENABLED is on; otherwise local playback is used.
	     */
	    public MediaRouter.RouteInfo getActiveRoute() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return null;
			if (selectedRoute == null ||
					!selectedRoute.isSelected() ||
					!selectedRoute.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))
				return null;

			if (!service.app.getBooleanConfig("CAST_ENABLED"))
				return null;

			return selectedRoute;
		}

		/**
		 * Registers for route events once per start/stop cycle, and only when casting is enabled,
		 * and records the route that is selected right now.
		 */
		public void startDiscovery() {
			PlaybackService service = serviceRef.get();
			if (service == null)
				return;

			if (!service.app.getBooleanConfig("CAST_ENABLED"))
				return;

			if (started)
				return;

			started = true;

			mediaRouter.addCallback(routeSelector, this, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
			selectedRoute = mediaRouter.getSelectedRoute();
			
			log(Log.VERBOSE, "MRM.start(): " + selectedRoute.getName());
		}
		
		public void stopDiscovery() {
			if (!started)
				return;

			started = false;
			
			log(Log.VERBOSE, "MRM.stop()");
			
			mediaRouter.removeCallback(this);
		}

		@Override public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteRemoved(router, route);
			log(Log.VERBOSE, "MRM.onRouteRemoved: " + route.getName());
		}
		
		@Override public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteChanged(router, route);
		}
		
		@Override public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRoutePresentationDisplayChanged(router, route);
			log(Log.VERBOSE, "MRM.onRoutePresentationDisplayChanged: " + route.getName());
		}
		
		/**
		 * The new route is stored before resumeStation, so the recreated player picks it up in
		 * createPlayer.
		 */
		@Override public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteSelected(router, route);

            PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "MRM.onRouteSelected: " + route.getName());
			selectedRoute = route;
			
			// continue playback on the new route
			if (resumePlayback)
                service.mediaSessionCallback.resumeStation();
		}
		
		@Override public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
			super.onProviderRemoved(router, provider);
			log(Log.VERBOSE, "MRM.onProviderRemoved: " + provider.getPackageName() + "; " + provider.getRoutes().size());
		}
		
		@Override public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
			super.onRouteUnselected(router, route, reason);
			
			PlaybackService service = serviceRef.get();
            if (service == null)
                return;

            log(Log.VERBOSE, "MRM.onRouteUnselected: " + route.getName() + "; reason " + reason);
			PlaybackStateCompat playbackState = service.mediaSession.getController().getPlaybackState();
			long actions = playbackState == null ? 0 : playbackState.getActions();
			// Remembers whether playback was active, judged by ACTION_PAUSE in the state, when the
			// old route was dropped, so the next selected route can continue it.
			resumePlayback = (actions & PlaybackStateCompat.ACTION_PAUSE) != 0;
		}

		@Override public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteAdded(router, route);
			log(Log.VERBOSE, "MRM.onRouteAdded: " + route.getName());
		}
		
		@Override public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteVolumeChanged(router, route);
		}
        
		@Override public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
			super.onProviderAdded(router, provider);
			log(Log.VERBOSE, "MRM.onProviderAdded: " + provider.getPackageName() + "; " + provider.getRoutes().size());
		}
		
		@Override public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
			super.onProviderChanged(router, provider);
		}

        private void log(int priority, String message) {
            PlaybackService service = serviceRef.get();
            if (service != null)
                service.log(priority, message);
        }
	}

}
