/*
 * Tests PlaybackService end to end through a MediaControllerCompat on a fresh SessionHost, with
 * LocalServer serving a generated MP3 stream. setUp caches stations 3, 4 and 5, which share one
 * URL, through PlayerControl. Each test sends transport calls and then idles, so the player's
 * threads and the looper can settle. It then checks the controller's metadata and playback state,
 * the posted notification, shared preferences or the events sent to JS. Some tests create a second
 * SessionHost, which acts as a restarted process, to check what the service reads back from
 * storage.
 */
package net.landezo.app.player;

import static net.landezo.app.SessionHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.facebook.react.bridge.JavaOnlyArray;
import com.renvezo.radiobox.station.Station;

import net.landezo.app.LocalServer;
import net.landezo.app.SessionHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * The same key is used in the playback state extras and in the default shared preferences, and
     * both are checked against each other.
     */
    private static final String KEY_TIMER_END_TIME = "com.renvezo.radiobox.player.PlaybackService.KEY_TIMER_END_TIME";
    private LocalServer server;
    private SessionHost host;
    /**
     * Bound to the current host's session; tests that make a second host replace it.
     */
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        host = new SessionHost();
        // Made before any playback, so it is primed with the session's empty state and follows
        // later changes through SystemController.
        controller = new MediaControllerCompat(host.app, host.service.get().getSessionToken());
        String url = server.serve("/live.mp3", 200, "audio/mpeg", LocalServer.mp3(60));
        JavaOnlyArray stations = new JavaOnlyArray();
        for (int id = 3; id <= 5; id++)
            stations.add(SessionHost.station(id, url));
        // The cache outlives the service: a new service reads stations 3, 4 and 5 back, and it is
        // cleared through the "stationsCache" preferences.
        host.playerControl.setCache(stations);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private int currentStationId() {
        MediaMetadataCompat metadata = controller.getMetadata();
        // 0 stands for "no station loaded", since no media ID is read when there is no metadata.
        return metadata == null ? 0 : Integer.parseInt(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    /**
     * The playlist is a comma-separated list of station IDs, such as "3,4,5"; null leaves the
     * playlist empty.
     */
    private void play(String mediaId, String playlist) {
        Bundle extras = new Bundle();
        extras.putString(PlaybackService.KEY_PLAYLIST_STR, playlist);
        controller.getTransportControls().playFromMediaId(mediaId, extras);
        // Three seconds of looper time is enough for the stream to buffer and reach STATE_PLAYING
        // in these tests.
        idle(Duration.ofSeconds(3));
    }

    @Test
    public void cacheIsKeptAndPlayedFromById() {
        List<Integer> ids = new ArrayList<>();
        // A second, separately created service reads the cache that setUp stored, in the same
        // order.
        for (Station station : Robolectric.buildService(PlaybackService.class).create().get().getStations())
            ids.add(station.stationId);
        assertEquals(Arrays.asList(3, 4, 5), ids);

        // Null extras are turned into an empty Bundle by SystemTransport, so the callback never
        // receives null.
        controller.getTransportControls().playFromMediaId("4", null);
        idle(Duration.ofSeconds(3));
        assertEquals(4, currentStationId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void transportControlsPauseResumeAndStop() {
        play("3", null);
        controller.getTransportControls().pause();
        idle(Duration.ofSeconds(1));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        controller.getTransportControls().play();
        idle(Duration.ofSeconds(1));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // Stop must reset the state to NONE, make the service stop itself and remove the
        // notification.
        controller.getTransportControls().stop();
        idle(Duration.ofSeconds(1));
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications()).getNotification(12));
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void playWithNothingPlayingStartsTheLastStation() throws Exception {
        // Station 5 with the two-station playlist "5,3" is the last thing played before the
        // restart below.
        play("5", "5,3");
        controller.getTransportControls().stop();
        idle(Duration.ofSeconds(1));

        // A new host acts as a restarted process; play with nothing loaded must resume station 5
        // with its two-station playlist, so skip-next is offered.
        SessionHost next = new SessionHost();
        controller = new MediaControllerCompat(next.app, next.service.get().getSessionToken());
        controller.getTransportControls().play();
        idle(Duration.ofSeconds(3));
        assertEquals(5, currentStationId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertTrue((controller.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
    }

    @Test
    public void skipGoesThroughThePlaylistAndWrapsAround() {
        // The playlist wraps at both ends: from 4, next gives 5 and then 3, and previous from 3
        // gives 5.
        play("4", "3,4,5");
        controller.getTransportControls().skipToNext();
        idle(Duration.ofSeconds(2));
        assertEquals(5, currentStationId());
        controller.getTransportControls().skipToNext();
        idle(Duration.ofSeconds(2));
        assertEquals(3, currentStationId());
        controller.getTransportControls().skipToPrevious();
        idle(Duration.ofSeconds(2));
        assertEquals(5, currentStationId());
    }

    @Test
    public void skipDoesNothingWithFewerThanTwoStations() {
        // A one-station playlist offers no skip action, and a skip request leaves station 4
        // playing.
        play("4", "4");
        assertEquals(0, controller.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        controller.getTransportControls().skipToNext();
        idle(Duration.ofSeconds(2));
        assertEquals(4, currentStationId());
    }

    @Test
    public void prepareFromMediaIdSetsTheStationWithoutPlaying() {
        controller.getTransportControls().prepareFromMediaId("5", null);
        idle(Duration.ofSeconds(1));
        // Prepare loads nothing that the controller can see yet; the station only shows up once
        // play is called.
        assertEquals(0, currentStationId());
        controller.getTransportControls().play();
        idle(Duration.ofSeconds(3));
        assertEquals(5, currentStationId());
    }

    @Test
    public void playFromSearchPlaysTheFirstCachedStationWithTheCacheAsPlaylist() {
        // The service is expected to play the first cached station, 3, and to put the whole cache
        // "3,4,5" as the playlist in the metadata.
        controller.getTransportControls().playFromSearch("radio", null);
        idle(Duration.ofSeconds(3));
        assertEquals(3, currentStationId());
        assertEquals("3,4,5", controller.getMetadata().getString(PlaybackService.KEY_PLAYLIST_STR));
    }

    @Test
    public void playFromSearchWithAnEmptyCachePlaysNothing() throws Exception {
        // Clears the stored cache before the new host is built, so its service starts with no
        // stations.
        host.app.getSharedPreferences("stationsCache", 0).edit().clear().commit();
        SessionHost empty = new SessionHost();
        controller = new MediaControllerCompat(empty.app, empty.service.get().getSessionToken());
        controller.getTransportControls().playFromSearch("radio", null);
        idle(Duration.ofSeconds(2));
        assertEquals(0, currentStationId());
    }

    @Test
    public void heartRatingIsSavedAndFollowedByTheMetadata() {
        // A rating without extras applies to the station that is playing.
        play("4", null);
        controller.getTransportControls().setRating(RatingCompat.newHeartRating(true));
        idle(Duration.ofSeconds(1));
        assertTrue(host.app.getSharedPreferences("starred", 0).getBoolean("4", false));
        assertTrue(controller.getMetadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).hasHeart());

        Bundle other = new Bundle();
        other.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "5");
        // With a media ID in the extras, the rating is saved for station 5 while the metadata
        // still shows station 4's heart.
        controller.getTransportControls().setRating(RatingCompat.newHeartRating(true), other);
        idle(Duration.ofSeconds(1));
        assertTrue(host.app.getSharedPreferences("starred", 0).getBoolean("5", false));
        controller.getTransportControls().setRating(RatingCompat.newHeartRating(false), other);
        idle(Duration.ofSeconds(1));
        // A default of true makes the check fail unless false was stored.
        assertFalse(host.app.getSharedPreferences("starred", 0).getBoolean("5", true));
        assertTrue(controller.getMetadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).hasHeart());
    }

    /** The headset's play/pause key: MediaButtonReceiver starts the service with it. */
    private void pressPlayPause() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Clearing the recorded starts first makes the next started service the one that
        // MediaButtonReceiver requested.
        shadowOf(host.app).clearStartedServices();
        new MediaButtonReceiver().onReceive(host.app, intent);
        // Robolectric only records startService, so the recorded intent is passed to
        // onStartCommand by hand.
        host.service.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        idle(Duration.ofSeconds(1));
    }

    @Test
    public void playPauseKeyTogglesPlaybackAndRefreshesTheNotification() {
        play("3", null);
        pressPlayPause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // With no playlist, the paused notification offers only Play and Close.
        assertEquals(Arrays.asList("Play", "Close"), actionTitles(shadowOf(notifications()).getNotification(12)));
        pressPlayPause();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    private static List<String> actionTitles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions)
            titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void notificationShowsTheStateWithItsActions() {
        // With a playlist, the notification has Previous and Next around the play/pause action,
        // and it is ongoing only while playing.
        play("4", "3,4,5");
        Notification notification = shadowOf(notifications()).getNotification(12);
        assertEquals("Radio 4", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Playing", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("Previous", "Pause", "Next", "Close"), actionTitles(notification));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The template extra names the platform MediaStyle class.
        assertEquals("android.app.Notification$MediaStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));

        controller.getTransportControls().pause();
        idle(Duration.ofSeconds(1));
        notification = shadowOf(notifications()).getNotification(12);
        assertEquals(Arrays.asList("Previous", "Play", "Next", "Close"), actionTitles(notification));
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void statusTextFollowsTheState() {
        // Buffering shows "Loading…", a connecting state with a retry count of 4 shows "Retrying
        // (4)…", and while playing a non-null subtitle replaces "Playing". An empty subtitle while
        // paused still gives "Paused", and STATE_NONE gives no text at all.
        assertEquals("Loading…", text(PlaybackStateCompat.STATE_BUFFERING, null, "Radio"));
        Bundle retry = new Bundle();
        retry.putInt("com.renvezo.radiobox.player.PlaybackService.KEY_RETRY_COUNT", 4);
        assertEquals("Retrying (4)…", text(PlaybackStateCompat.STATE_CONNECTING, retry, null));
        assertEquals("Radio", text(PlaybackStateCompat.STATE_PLAYING, null, "Radio"));
        assertEquals("Playing", text(PlaybackStateCompat.STATE_PLAYING, null, null));
        assertEquals("Paused", text(PlaybackStateCompat.STATE_PAUSED, null, ""));
        assertEquals("Stopped", text(PlaybackStateCompat.STATE_STOPPED, null, null));
        assertEquals("Playback error", text(PlaybackStateCompat.STATE_ERROR, null, "Radio"));
        assertNull(text(PlaybackStateCompat.STATE_NONE, null, null));
    }

    private String text(int state, Bundle extras, String subtitle) {
        // Builds the state with position 0 and speed 1, so only the state, the extras and the
        // subtitle affect the text.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(state, 0, 1f).setExtras(extras).build();
        CharSequence text = PlaybackService.getStatusText(host.app, playbackState, subtitle);
        return text == null ? null : text.toString();
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        MediaBrowserCompat browser = new MediaBrowserCompat(host.app,
                new ComponentName(host.app, PlaybackService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        // The browser connects through the binder that SessionHost registered; the short idle lets
        // the connection finish before subscribing.
        browser.connect();
        idle(Duration.ofMillis(100));
        // With no parent ID, the browser's root is used; children arrive asynchronously in the
        // callback, so the list stays empty if nothing is loaded.
        browser.subscribe(parentId == null ? browser.getRoot() : parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                result.addAll(children);
            }
        });
        // An unknown parent, such as "unknown" below, must give no children.
        idle(Duration.ofSeconds(1));
        return result;
    }

    @Test
    public void browseTreeListsTheChannelsFolderWithTheCachedStations() {
        List<MediaBrowserCompat.MediaItem> root = children(null);
        assertEquals(1, root.size());
        assertTrue(root.get(0).isBrowsable());
        assertEquals("Channels", root.get(0).getDescription().getTitle().toString());

        List<MediaBrowserCompat.MediaItem> stations = children(root.get(0).getMediaId());
        assertEquals(3, stations.size());
        MediaBrowserCompat.MediaItem item = stations.get(1);
        assertTrue(item.isPlayable());
        assertEquals("4", item.getMediaId());
        assertEquals("Radio 4", item.getDescription().getTitle().toString());
        // Every station item carries the full cache as its playlist in its description extras.
        assertEquals("3,4,5", item.getDescription().getExtras().getString(PlaybackService.KEY_PLAYLIST_STR));

        assertTrue(children("unknown").isEmpty());
    }

    @Test
    public void sleepTimerFadesOutAndPauses() {
        play("3", null);
        host.playerControl.setTimer(2);
        idle(Duration.ofMillis(100));
        // The timer's end time shows up in three places: the state extras, the last JS event as a
        // string, and the default preferences.
        long end = controller.getPlaybackState().getExtras().getLong(KEY_TIMER_END_TIME);
        assertEquals(String.valueOf(end), lastTimerOrState("timerEndTime"));
        assertEquals(end, PreferenceManager.getDefaultSharedPreferences(host.app).getLong(KEY_TIMER_END_TIME, 0));

        // Two seconds later the player is still playing; after eight more it is paused and the end
        // time is gone from the extras.
        idle(Duration.ofSeconds(2));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        idle(Duration.ofSeconds(8));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertFalse(controller.getPlaybackState().getExtras() != null
                && controller.getPlaybackState().getExtras().containsKey(KEY_TIMER_END_TIME));
    }

    private String lastTimerOrState(String key) {
        // Reads only the newest JS call, whatever its event, so it must be called before any later
        // event is sent; the value is expected as a string.
        List<Object[]> calls = host.reactContext.jsCalls;
        @SuppressWarnings("unchecked")
        Map<String, Object> event = (Map<String, Object>) calls.get(calls.size() - 1)[1];
        return (String) ((Map<String, Object>) event.get("payload")).get(key);
    }

    @Test
    public void timerCustomActionsSetAndClearTheTimerThatANewServiceReadsBack() throws Exception {
        // ACTION_TIMER followed by a number sets a timer; the end time must lie in the future.
        controller.getTransportControls().sendCustomAction(PlaybackService.ACTION_TIMER + "900", null);
        idle(Duration.ofMillis(100));
        long end = controller.getPlaybackState().getExtras().getLong(KEY_TIMER_END_TIME);
        assertTrue(end > System.currentTimeMillis());
        assertEquals(String.valueOf(end), lastTimerOrState("timerEndTime"));

        // A new host stands for a restart; its service reads the stored end time back into the
        // state extras.
        SessionHost next = new SessionHost();
        controller = new MediaControllerCompat(next.app, next.service.get().getSessionToken());
        assertEquals(end, controller.getPlaybackState().getExtras().getLong(KEY_TIMER_END_TIME));

        // ACTION_TIMER with nothing after it clears the timer: the state has no extras and the
        // stored value is back to 0.
        controller.getTransportControls().sendCustomAction(PlaybackService.ACTION_TIMER, null);
        idle(Duration.ofMillis(100));
        assertNull(controller.getPlaybackState().getExtras());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(host.app).getLong(KEY_TIMER_END_TIME, 0));
    }
}
