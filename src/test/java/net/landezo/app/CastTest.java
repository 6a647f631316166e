/*
 * Tests playback over a MediaRouter route backed by CastDeviceProvider, which records each control
 * Intent sent to the device. setUp makes a station with id 2 served by LocalServer. device()
 * registers the provider and idles until its route exists, and castRoute() finds that route. The
 * cases cover the request sequence, handing playback between device and phone, a session ended on
 * the device, a route without remote playback, and how item status codes map to PlaybackState.
 */
package net.landezo.app;

import static net.landezo.app.SessionHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;

import com.facebook.react.bridge.JavaOnlyMap;
import com.renvezo.radiobox.alarm.MediaRouterPlayerImpl;
import com.renvezo.radiobox.alarm.PlaybackController;

import net.landezo.cast.CastDeviceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private LocalServer server;
    private SessionHost host;
    private MediaRouter router;
    /**
     * This is station 2, a 60-second MP3 served at /live.mp3.
     */
    private JavaOnlyMap station;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        host = new SessionHost();
        router = MediaRouter.getInstance(host.app);
        station = SessionHost.station(2, server.serve("/live.mp3", 200, "audio/mpeg", LocalServer.mp3(60)));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A cast device appears on the network. */
    private CastDeviceProvider device(boolean remotePlayback) {
        CastDeviceProvider provider = new CastDeviceProvider(host.app, remotePlayback);
        router.addProvider(provider);
        // Idling lets the router publish the provider's route before castRoute() looks for it.
        idle(Duration.ofMillis(100));
        return provider;
    }

    private MediaRouter.RouteInfo castRoute() {
        // The router's id for a provider route ends with the provider's own route id, so it is
        // matched by suffix.
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (route.getId().endsWith(CastDeviceProvider.ROUTE_ID))
                return route;
        // The test fails if no route matches rather than going on with null.
        throw new AssertionError("no cast route");
    }

    private static List<String> actions(CastDeviceProvider device) {
        List<String> actions = new ArrayList<>();
        for (Intent request : device.requests)
            actions.add(request.getAction().substring(request.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    @Test
    public void selectedRoutePlaysOnTheDevice() {
        CastDeviceProvider device = device(true);
        castRoute().select();
        idle(Duration.ofMillis(100));
        // The first playPause opens a session and plays, the second pauses and the third resumes.
        // playStop then ends the session.
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(1));
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(1));
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(1));
        host.playerControl.playStop(station);
        idle(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("START_SESSION", "PLAY", "PAUSE", "RESUME", "END_SESSION"), actions(device));
        // The second request is PLAY, which must carry the stream URL, the MIME type and the
        // station title in its metadata.
        Intent play = device.requests.get(1);
        assertEquals(server.url("/live.mp3"), play.getDataString());
        assertEquals("audio/mpeg", play.getType());
        assertEquals("Radio 2", play.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA).getString("android.media.metadata.TITLE"));
        assertEquals(Arrays.asList("playing", "paused", "playing", "ended"), host.states());
        // The local server got no request, so nothing was played on the phone while the route was
        // selected.
        assertEquals(0, server.requests.size());
    }

    @Test
    public void selectingTheRouteMovesPlaybackAndUnselectingBringsItBack() {
        CastDeviceProvider device = device(true);
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(3));
        // The phone fetched the stream once before the route was selected.
        assertEquals(1, server.requests.size());

        castRoute().select();
        idle(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("START_SESSION", "PLAY"), actions(device));

        // Selecting the default route hands playback back to the phone, which fetches the stream a
        // second time.
        router.getDefaultRoute().select(); // the route is gone: nothing more reaches the device
        idle(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("START_SESSION", "PLAY"), actions(device));
        assertEquals(2, server.requests.size());
        List<Object> states = host.states();
        assertEquals("playing", states.get(states.size() - 1));
    }

    @Test
    public void sessionEndedOnTheDeviceStopsPlayback() {
        CastDeviceProvider device = device(true);
        castRoute().select();
        idle(Duration.ofMillis(100));
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(1));
        // The device ends the session on its side, which playback must follow by stopping.
        device.endSessionOnDevice();
        idle(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("playing", "stopped"), host.states());
    }

    @Test
    public void routeThatCannotPlayRemotelyGivesAnError() {
        // This provider offers no remote playback, so PLAY cannot be sent.
        device(false);
        castRoute().select();
        idle(Duration.ofMillis(100));
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(1));
        List<Object> states = host.states();
        assertEquals("error", states.get(states.size() - 1));
        // the client made for the route is released with its status receiver
        assertFalse(shadowOf(host.app).hasReceiverForIntent(
                new Intent("androidx.mediarouter.media.actions.ACTION_ITEM_STATUS_CHANGED")));
    }

    @Test
    public void itemStatesMapToPlaybackStates() {
        List<PlaybackController.PlaybackState> states = new ArrayList<>();
        // The player is built on the default route, and its status callback is then called
        // directly with made-up status.
        MediaRouterPlayerImpl player = new MediaRouterPlayerImpl(host.app, router.getDefaultRoute(), null, "audio/mpeg");
        player.setListener(new PlaybackController.Listener() {
            @Override
            public void onStateChanged(PlaybackController.PlaybackState state, long position, long duration) {
                states.add(state);
            }

            @Override
            public void onPositionChanged(long position, long duration) {
            }

            @Override
            public void onRetry(int retryCount) {
            }
        });
        // MediaItemStatus codes 0 to 7 are pending, playing, paused, buffering, finished,
        // canceled, invalidated and error. So pending and buffering map to LOADING, and both
        // invalidated and error map to ERROR.
        for (int itemState = 0; itemState <= 7; itemState++)
            player.onItemStatusChanged(null, "s", null, "i", new MediaItemStatus.Builder(itemState).build());
        assertEquals(Arrays.asList(PlaybackController.PlaybackState.LOADING, PlaybackController.PlaybackState.PLAYING,
                PlaybackController.PlaybackState.PAUSED, PlaybackController.PlaybackState.LOADING,
                PlaybackController.PlaybackState.ENDED, PlaybackController.PlaybackState.STOPPED,
                PlaybackController.PlaybackState.ERROR, PlaybackController.PlaybackState.ERROR), states);
    }
}
