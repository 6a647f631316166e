/*
 * Drives PlayerControl on a SessionHost against LocalServer streams and checks the "state" events
 * it sends to JS. The cases cover play, pause and stop of a live stream, the HTTP stack the app
 * picks, retries ending in error, quality parameters, seeking, track title polling, and a ping
 * queued as job work while playing. Each test gets a fresh server and host.
 */
package net.landezo.app;

import static net.landezo.app.SessionHost.idle;
import static net.landezo.app.SessionHost.station;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.renvezo.radiobox.JobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlTest {
    private LocalServer server;
    private SessionHost host;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        host = new SessionHost();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String stream() {
        // This serves a finite 30-second MP3 with a length, so playback knows its duration, unlike
        // the endless live() stream.
        return server.serve("/live.mp3", 200, "audio/mpeg", LocalServer.mp3(30));
    }

    /** A live station: pausing a stream with no seekable window stops it; playing again reconnects. */
    @Test
    public void playPausePlaysStopsReplaysAndEndsALiveStream() {
        JavaOnlyMap station = station(7, server.live("/radio"));
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("loading", "playing"), host.states());
        assertEquals(7, host.events("state").get(0).get("id"));
        // The first connection asks for gzip, which is what marks the OkHttp stack.
        assertEquals("gzip", server.acceptEncodings.get(0)); // OkHttp

        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(1));
        host.playerControl.playNop(station);
        idle(Duration.ofSeconds(1));
        host.playerControl.playStop(station);
        idle(Duration.ofSeconds(1));
        // The second playPause stops the live stream, and playNop plays it again on a new
        // connection, which makes the second request. playStop then ends it.
        assertEquals(Arrays.asList("loading", "playing", "stopped", "loading", "playing", "ended"), host.states());
        assertEquals(2, server.requests.size());

        // Clearing the earlier calls makes the first "state" event the one getState sends.
        host.reactContext.jsCalls.clear();
        host.playerControl.getState();
        assertEquals("ended", host.events("state").get(0).get("state"));
    }

    /** The app with DISABLE_OK_HTTP set. */
    public static class DefaultHttpApp extends LandeZoApplication {
        @Override
        public Boolean getDisableOkHttp() {
            return true;
        }
    }

    @Test
    @Config(application = DefaultHttpApp.class)
    public void disableOkHttpPlaysThroughExoPlayersOwnHttp() {
        host.playerControl.playPause(station(7, stream()));
        idle(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("loading", "playing"), host.states());
        // Without OkHttp the request asks for identity encoding, which shows that the other HTTP
        // stack served it.
        assertEquals("identity", server.acceptEncodings.get(0));
    }

    @Test
    public void streamThatFailsEndsInErrorAfterRetries() {
        host.playerControl.playPause(station(7, server.serve("/gone.mp3", 404, "text/plain", new byte[0])));
        // 130 seconds of simulated time lets every retry run out.
        idle(Duration.ofSeconds(130));
        List<Object> states = host.states();
        assertEquals("error", states.get(states.size() - 1));
        // At least one state event reports retry number 3.
        assertTrue(host.events("state").stream().anyMatch(payload -> Integer.valueOf(3).equals(payload.get("retry"))));
        assertTrue(server.requests.size() > 20);
    }

    @Test
    public void setQualityRestartsAStreamWithParameters() {
        host.playerControl.playPause(station(7, stream() + "?s=1"));
        idle(Duration.ofSeconds(3));
        // The quality parameter is added after the URL's own query with "&".
        assertEquals("/live.mp3?s=1&quality=sq", server.requests.get(0)); // a metered network

        // setQuality restarts the stream, so the latest request carries the new value.
        host.playerControl.setQuality("hq");
        idle(Duration.ofSeconds(3));
        assertEquals("/live.mp3?s=1&quality=hq", server.requests.get(server.requests.size() - 1));
        List<Map<String, Object>> states = host.events("state");
        assertEquals("hq", states.get(states.size() - 1).get("quality"));
        assertEquals("playing", states.get(states.size() - 1).get("state"));
    }

    @Test
    public void seekToMovesAStreamWithADuration() {
        host.playerControl.playPause(station(7, stream()));
        idle(Duration.ofSeconds(3));
        // This seeks to 20 seconds into the 30-second stream.
        host.playerControl.seekTo(20000);
        idle(Duration.ofSeconds(1));
        List<Map<String, Object>> states = host.events("state");
        assertTrue((Integer) states.get(states.size() - 1).get("position") >= 20000);
    }

    @Test
    public void trackTitleIsPolledIntoTheStateEvent() {
        JavaOnlyMap station = station(7, stream());
        station.putString("trackInfoUrl", server.serve("/track", 200, "application/json",
                "{\"title\":\"Song A\",\"artist\":\"x\",\"updated\":42}".getBytes()));
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(3));
        // The first poll sends l=0, and the next sends the "updated" value 42 from the previous
        // reply.
        assertTrue(server.requests.containsAll(Arrays.asList("/track?l=0", "/track?l=42")));
        List<Map<String, Object>> states = host.events("state");
        assertEquals("Song A", states.get(states.size() - 1).get("title"));
    }

    /** The system's job scheduler: keeps the work it is given so that the test can run it. */
    @Implements(className = "android.app.JobSchedulerImpl")
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * The list is static so the test can read it without the shadow instance.
         */
        static final List<Intent> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            // The intent is kept first, and the normal shadow still enqueues the job.
            return super.enqueue(job, item);
        }
    }

    @Test
    @Config(shadows = WorkKeepingJobScheduler.class)
    public void stationIsPingedEveryFiveMinutesWhilePlaying() {
        JavaOnlyMap station = station(7, server.serve("/long.mp3", 200, "audio/mpeg", LocalServer.mp3(600)));
        station.putString("pingUrl", server.serve("/ping", 200, "text/plain", new byte[0]));
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(3));
        // No ping work is queued within the first 3 seconds.
        assertTrue(WorkKeepingJobScheduler.work.isEmpty());

        // Advancing the main looper by five minutes makes exactly one ping work item queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(1, WorkKeepingJobScheduler.work.size());
        // the system starts JobService for the queued work
        JobService service = Robolectric.buildService(JobService.class).create().get();
        // onHandleWork is called through reflection with the queued intent, as the system would
        // run it.
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, WorkKeepingJobScheduler.work.get(0)));
        assertTrue(server.requests.contains("/ping"));
    }
}
