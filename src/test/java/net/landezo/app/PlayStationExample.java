package net.landezo.app;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start (README): the app under Robolectric, its modules built as React Native does, a station
 * played through PlayerControl as the JS screens do, and every "player" event printed.
 * Not part of the test run: mvn test -Dtest=PlayStationExample -Dstation.url=http://127.0.0.1:8000/a.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStationExample {
    @Test
    public void play() {
        SessionHost host = new SessionHost();
        // System properties pick the station. Without them, station 1 plays from port 8000 on this
        // machine.
        host.playerControl.playPause(JavaOnlyMap.of("id", Integer.getInteger("station.id", 1), "status", 0,
                "name", System.getProperty("station.name", "Local radio"), "streamType", 0,
                "streamUrl", System.getProperty("station.url", "http://127.0.0.1:8000/stream.mp3")));
        // Plays for 10 seconds unless "seconds" is set.
        SessionHost.idle(Duration.ofSeconds(Integer.getInteger("seconds", 10)));
        host.playerControl.getState();
        // Prints the first two entries of every recorded JS call, including the state sent by
        // getState.
        for (Object[] call : host.reactContext.jsCalls)
            System.out.println(call[0] + " " + call[1]);
    }
}
