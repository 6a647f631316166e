/*
 * Tests the app's React Native views and MainActivity under Robolectric. Each test gets a new
 * SessionHost, so the native modules, the playback service and the recorded JS calls start empty.
 * The checks cover three things: the time picker manager's events, the views made by AppPackage's
 * view managers, and the "view" event MainActivity sends when it is opened with the media
 * session's activity intent.
 */
package net.landezo.app;

import static net.landezo.app.SessionHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.TimePicker;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReactViewsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own host and
     * its own list of JS calls.
     */
    private final SessionHost host = new SessionHost();
    // React Native themes its views with the activity that hosts them
    private final ThemedReactContext themed = new ThemedReactContext(host.reactContext,
            Robolectric.buildActivity(MainActivity.class).setup().get());

    @Test
    public void timePickerPropsSetItQuietlyAndAUserChangeFiresTopChange() {
        TimePickerViewManager manager = new TimePickerViewManager();
        TimePicker picker = manager.createView(12, themed);
        manager.setHour(picker, 6);
        manager.setMinute(picker, 45);
        manager.setHour(picker, 7);
        assertEquals(7, picker.getHour());
        assertEquals(45, picker.getMinute());
        // Props come from JS, so setting them must not echo a topChange back, even when the hour
        // is set twice; the later hour 7 replaces 6 and the minute stays 45.
        assertTrue(host.reactContext.jsCalls.stream().noneMatch(call -> "topChange".equals(call[1])));

        picker.setHour(8); // the user turns it
        // The newest JS call holds the tag 12 given to createView, the event name, and the
        // picker's time: hour 8 from the user and minute 45 from the earlier prop.
        Object[] event = host.reactContext.jsCalls.get(host.reactContext.jsCalls.size() - 1);
        assertArrayEquals(new Object[]{12, "topChange", JavaOnlyMap.of("hourOfDay", 8, "minute", 45)}, event);
    }

    @Test
    public void viewManagersCreateTheirViews() {
        List<ViewManager> managers = new AppPackage().createViewManagers(host.reactContext);
        // Managers are taken by their position in AppPackage's list, so reordering that list
        // breaks these casts and checks.
        View banner = managers.get(1).createView(3, themed);
        assertEquals(3, banner.getId());
        MediaRouteButton button = (MediaRouteButton) managers.get(2).createView(4, themed);
        assertTrue(button.getRouteSelector().hasControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK));
    }

    @Test
    public void mainActivityOpenedFromTheNotificationEmitsTheStation() throws Exception {
        LocalServer server = new LocalServer();
        JavaOnlyMap station = SessionHost.station(6, server.serve("/live.mp3", 200, "audio/mpeg", LocalServer.mp3(30)));
        station.putInt("podcastId", 4);
        station.putString("subtitle", "Morning show");
        host.playerControl.playPause(station);
        idle(Duration.ofSeconds(2));
        server.close();
        MediaControllerCompat controller = new MediaControllerCompat(host.app, host.service.get().getSessionToken());
        // Robolectric keeps the Intent the session's PendingIntent was made with, so opening
        // MainActivity with it acts like a tap on the session's activity.
        Intent intent = shadowOf(controller.getSessionActivity()).getSavedIntent();

        Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(Duration.ofMillis(10));
        List<Map<String, Object>> views = host.events("view");
        assertEquals(1, views.size());
        // The station's subtitle comes back under "title"; the id, name, stream URL and podcastId
        // are passed through unchanged.
        assertEquals(JavaOnlyMap.of("id", 6, "name", "Radio 6", "streamUrl", server.url("/live.mp3"), "podcastId", 4,
                "title", "Morning show"), views.get(0));

        // An intent that did not come from the session, carrying only an unrelated extra, must not
        // add a second view event.
        Robolectric.buildActivity(MainActivity.class, new Intent(host.app, MainActivity.class).putExtra("other", 1)).setup();
        idle(Duration.ofMillis(10));
        assertEquals(1, host.events("view").size());
    }
}
