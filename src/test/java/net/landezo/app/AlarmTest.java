/*
 * Drives the alarm feature through PlayerControl on a SessionHost: scheduling, cancelling, firing,
 * rebooting and the fallback tone. The clock is pinned by installing a default TimeZone whose raw
 * offset makes local time read a chosen Monday moment, while the real clock keeps running. Trigger
 * times are turned back into that wall time with wall() for comparison. fire() and startsService()
 * deliver the alarm broadcast at a chosen wall time and report whether the playback service was
 * started. tearDown stops the server and restores the JVM's own default zone.
 */
package net.landezo.app;

import static net.landezo.app.SessionHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.facebook.react.bridge.JavaOnlyArray;
import com.renvezo.radiobox.alarm.AlarmScheduler;

import net.landezo.app.player.PlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * This is the prefix shared by the alarm's intent actions, extras and preference keys, and the
     * tests append names such as ACTION_ALARM or KEY_HOUR.
     */
    private static final String KEY = "net.landezo.app.PlayerService.";
    private LocalServer server;
    private SessionHost host;
    private AlarmManager alarmManager;

    /**
     * This holds the milliseconds from the real clock to the pinned wall time. It fits an int
     * because monday() lies within about a week of now and an int holds about 24.8 days.
     */
    private int offset;

    /** A wall time on the Monday of this week, as milliseconds of the UTC day it names. */
    private static long monday(int hour, int minute, int second) {
        // The calendar is in UTC, so the fields set are UTC fields, and the millis returned equal
        // the local wall time the pinned zone will show.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Moving to Monday keeps the current week, so the result can lie before or after now, and
        // the offset may be negative.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The code reads the wall clock: a time zone makes it read {@code wall} now. */
    private void pinClock(long wall) {
        // If now is Thursday 12:00 UTC and wall is Monday 08:00, the offset is -(3 days + 4 h) =
        // -273,600,000 ms.
        offset = (int) (wall - System.currentTimeMillis());
        // Local time becomes UTC now plus this offset, which equals the wanted wall time. A
        // SimpleTimeZone with no rules has no daylight shift to disturb it.
        TimeZone.setDefault(new SimpleTimeZone(offset, "Test" + offset));
    }

    private long wall(long time) {
        // This turns an absolute trigger time into the local wall time it shows in the pinned
        // zone, so it can be compared with monday() values.
        return time + offset;
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts at Monday 08:00 wall time. The clock is pinned before the host is
        // built, so its objects see that zone.
        pinClock(monday(8, 0, 0));
        server = new LocalServer();
        host = new SessionHost();
        alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() {
        server.close();
        TimeZone.setDefault(null);
    }

    private void cache(String streamUrl) {
        // This caches the real stream under the same station id 9 that schedule() uses.
        host.playerControl.setCache(JavaOnlyArray.of(SessionHost.station(9, streamUrl)));
    }

    private void schedule(int hour, int minute, Boolean... days) {
        // With no days the alarm is a one-off and the days argument is null. Seven Booleans give
        // the repeating days, where index 2 is Tuesday and index 3 is Wednesday, as the tests
        // below use them.
        host.playerControl.scheduleAlarm(SessionHost.station(9, "http://unused"), hour, minute,
                days.length == 0 ? null : JavaOnlyArray.of((Object[]) days));
    }

    /** The latest alarm set for {@code action}. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Several alarms can carry one action after a reschedule, so the one with the latest
        // trigger time wins. The result is null when none match.
        ShadowAlarmManager.ScheduledAlarm result = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())
                    && (result == null || alarm.triggerAtTime > result.triggerAtTime))
                result = alarm;
        return result;
    }

    /** The alarm is set for the wall time {@code expected} (the test's clock moves on while it runs). */
    private void assertWall(long expected, ShadowAlarmManager.ScheduledAlarm alarm) {
        // The 30-second tolerance covers the real time spent between pinning the offset and
        // setting the alarm.
        assertEquals(expected, wall(alarm.triggerAtTime), 30_000);
    }

    private int receiverSetting() {
        // The tests expect this receiver to be enabled while an alarm is kept and disabled when
        // none is.
        return host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(host.app, AlarmScheduler.class));
    }

    private Map<String, Object> lastAlarmEvent() {
        List<Map<String, Object>> events = host.events("alarm");
        // This returns the last "alarm" payload sent to JS, which is null after a cancel or once a
        // one-off has fired. It throws if no alarm event was sent.
        return events.get(events.size() - 1);
    }

    @Test
    public void scheduleSetsAnExactAlarmKeepsItAndEmitsIt() {
        // At the pinned 08:00, 07:30 has already passed, so the alarm must be set for 07:30 the
        // next day.
        schedule(7, 30);
        // Idling lets queued main-looper work and event emission run before the checks.
        idle(Duration.ofMillis(10));
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(KEY + "ACTION_ALARM");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertWall(monday(7, 30, 0) + AlarmManager.INTERVAL_DAY, alarm); // passed: tomorrow
        assertNull(alarm(KEY + "ACTION_ALARM_SCHEDULE"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverSetting());
        // A missing hour would read as the default 0, so 7 proves it was kept.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(host.app).getInt(KEY + "KEY_HOUR", 0));

        Map<String, Object> event = lastAlarmEvent();
        assertEquals(9, event.get("id"));
        assertEquals(30, event.get("minute"));
        // The event carries the absolute trigger millis as a string, not the wall time.
        assertEquals(String.valueOf(alarm.triggerAtTime), event.get("time"));

        // Calling getState sends the alarm event again, now reporting enabled because the pending
        // alarm exists.
        host.playerControl.getState();
        assertEquals(true, lastAlarmEvent().get("enabled"));
    }

    @Test
    public void repeatingAlarmGoesToTheNextCheckedDay() {
        // From Monday 08:00 the next Wednesday 09:00 is two days on, which is Monday 09:00 + 2 ×
        // INTERVAL_DAY.
        schedule(9, 0, false, false, false, true, false, false, false); // Wednesday only
        idle(Duration.ofMillis(10));
        assertWall(monday(9, 0, 0) + 2 * AlarmManager.INTERVAL_DAY, alarm(KEY + "ACTION_ALARM"));
        // A repeating alarm also sets an ACTION_ALARM_SCHEDULE alarm, which is fired later to set
        // the next day's alarm.
        assertNotNull(alarm(KEY + "ACTION_ALARM_SCHEDULE"));
        assertEquals(Arrays.asList(false, false, false, true, false, false, false), lastAlarmEvent().get("days"));
    }

    @Test
    public void cancelClearsEverything() {
        schedule(9, 0, true, true, true, true, true, true, true);
        // The cancel follows the schedule with no idle between them, so it must also undo work the
        // schedule queued.
        host.playerControl.cancelAlarm();
        idle(Duration.ofMillis(10));
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertNull(lastAlarmEvent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverSetting());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains(KEY + "ACTION_ALARM"));
    }

    @Test
    public void stateOfAnAlarmThatIsGoneIsDisabled() {
        schedule(9, 0);
        idle(Duration.ofMillis(10));
        // FLAG_NO_CREATE returns the existing PendingIntent for this action. Cancelling it drops
        // the alarm while its preferences stay, so getState must see it is gone.
        Intent intent = new Intent(host.app, AlarmScheduler.class).setAction(KEY + "ACTION_ALARM");
        PendingIntent.getBroadcast(host.app, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).cancel();
        host.playerControl.getState();
        idle(Duration.ofMillis(10));
        List<Map<String, Object>> events = host.events("alarm");
        assertEquals(false, events.get(events.size() - 2).get("enabled"));
    }

    /** Fires the alarm at its time; the system starts the service it asks for. Returns whether it did. */
    private boolean fire(ShadowAlarmManager.ScheduledAlarm alarm, long at) throws Exception {
        // The clock is pinned first so the receiver sees the alarm on time. Earlier starts are
        // cleared so only this delivery counts.
        pinClock(at);
        shadowOf(host.app).clearStartedServices();
        alarm.operation.send();
        idle(Duration.ofMillis(200));
        Intent started = shadowOf(host.app).getNextStartedService();
        if (started != null)
            host.service.get().onStartCommand(started, 0, 1);
        return started != null;
    }

    @Test
    public void oneOffAlarmPlaysTheCachedStationAtItsVolume() throws Exception {
        cache(server.serve("/live.mp3", 200, "audio/mpeg", LocalServer.mp3(60)));
        schedule(8, 1);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Dropping the volume to 1 lets the later check show that the alarm raised it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

        // This fires 5 seconds after 08:01, inside the window the receiver accepts.
        assertTrue(fire(alarm(KEY + "ACTION_ALARM"), monday(8, 1, 5)));
        idle(Duration.ofSeconds(3));
        MediaControllerCompat controller = new MediaControllerCompat(host.app, host.service.get().getSessionToken());
        assertEquals("9", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        // The expected volume is 70% of the maximum with integer division, so a maximum of 15
        // gives 1050 / 100 = 10.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 70 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After a one-off alarm fires, the receiver is disabled and no alarm is reported.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverSetting());
        assertNull(lastAlarmEvent());
    }

    @Test
    public void repeatingAlarmSchedulesItsNextDay() throws Exception {
        schedule(8, 1, true, true, true, true, true, true, true);
        // The repeat alarm is taken now, while it is set, so that it can be fired after the first
        // alarm.
        ShadowAlarmManager.ScheduledAlarm repeat = alarm(KEY + "ACTION_ALARM_SCHEDULE");
        assertTrue(fire(alarm(KEY + "ACTION_ALARM"), monday(8, 1, 0)));
        // Firing it 15 seconds later must set Tuesday's 08:01 alarm, and the service start it may
        // cause is not checked.
        fire(repeat, monday(8, 1, 15));
        // alarm() returns the latest trigger time, so this is the newly set Tuesday alarm.
        assertWall(monday(8, 1, 0) + AlarmManager.INTERVAL_DAY, alarm(KEY + "ACTION_ALARM"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverSetting());
    }

    /** Whether the alarm's broadcast, received at the wall time {@code at}, starts the service. */
    private boolean startsService(Intent alarm, long at) {
        pinClock(at);
        shadowOf(host.app).clearStartedServices();
        // The receiver is called directly, without AlarmManager, so that any moment can be tried.
        new AlarmScheduler().onReceive(host.app, alarm);
        return shadowOf(host.app).getNextStartedService() != null;
    }

    @Test
    public void alarmOutsideItsDayOrTimeStartsNothing() {
        schedule(8, 10, false, false, true, false, false, false, false); // Tuesday
        Intent alarm = shadowOf(alarm(KEY + "ACTION_ALARM").operation).getSavedIntent();
        assertFalse(startsService(alarm, monday(8, 10, 0)));
        // The Tuesday 08:10 window is checked around both edges. At 61 s early (08:08:59) the
        // alarm is refused and at 59 s early it starts. At 08:24:59 it still starts, and at
        // 08:25:01 it is refused.
        assertFalse(startsService(alarm, monday(8, 10, 0) + AlarmManager.INTERVAL_DAY - 61_000));
        assertTrue(startsService(alarm, monday(8, 10, 0) + AlarmManager.INTERVAL_DAY - 59_000));
        assertTrue(startsService(alarm, monday(8, 24, 59) + AlarmManager.INTERVAL_DAY));
        assertFalse(startsService(alarm, monday(8, 25, 1) + AlarmManager.INTERVAL_DAY));
    }

    @Test
    public void alarmWithoutStationStartsNothing() {
        // This intent has an hour and minute but no station extra.
        Intent intent = new Intent(KEY + "ACTION_ALARM").putExtra(KEY + "KEY_HOUR", 8).putExtra(KEY + "KEY_MINUTE", 0);
        assertFalse(startsService(intent, monday(8, 0, 0)));
    }

    @Test
    public void bootReschedulesTheKeptAlarmOrDisablesTheReceiver() {
        schedule(9, 0);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            alarmManager.cancel(alarm.operation); // the device restarts
        // The boot broadcast reaches the still-enabled receiver, which sets the kept alarm again
        // for 09:00 today, because it is 08:00 now.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ofMillis(10));
        assertWall(monday(9, 0, 0), alarm(KEY + "ACTION_ALARM"));

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().clear().commit();
        // With the preferences cleared there is nothing to reschedule, so the receiver turns
        // itself off.
        new AlarmScheduler().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverSetting());
    }

    @Test
    public void alarmToneRingsWhenTheStreamFails() throws Exception {
        // The 404 response with an empty body makes the stream fail on each attempt.
        cache(server.serve("/gone.mp3", 404, "text/plain", new byte[0]));
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Registering the default alarm tone as a 60-second media lets ShadowMediaPlayer prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, tone), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        schedule(8, 1);
        assertTrue(fire(alarm(KEY + "ACTION_ALARM"), monday(8, 1, 0)));
        // 130 seconds is the span PlayerControlTest uses for retries to end in error, after which
        // the tone takes over.
        idle(Duration.ofSeconds(130));
        MediaControllerCompat controller = new MediaControllerCompat(host.app, host.service.get().getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        long timerEnd = controller.getPlaybackState().getExtras().getLong(
                "com.renvezo.radiobox.player.PlaybackService.KEY_TIMER_END_TIME");
        // A timer is expected to end about 60 seconds from now, within a 30-second tolerance.
        assertEquals(60_000, timerEnd - System.currentTimeMillis(), 30_000);
    }
}
