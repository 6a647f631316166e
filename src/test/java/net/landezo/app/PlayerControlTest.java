package net.landezo.app;

import static net.landezo.app.SessionHost.idle;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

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

    static JavaOnlyMap station(int id, String streamUrl) {
        return JavaOnlyMap.of("id", id, "status", 0, "name", "Radio " + id, "streamType", 0, "streamUrl", streamUrl);
    }

    @Test
    public void playPausePlaysTheStationAndPausesIt() {
        String url = server.serve("/live.mp3", 200, "audio/mpeg", LocalServer.mp3(30));
        host.playerControl.playPause(station(7, url));
        idle(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("loading", "playing"), host.states());
        assertEquals(7, host.events("state").get(0).get("id"));

        host.playerControl.playPause(station(7, url));
        idle(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("loading", "playing", "paused"), host.states());
    }
}
