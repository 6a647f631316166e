/*
 * Schedules a daily or one-shot radio alarm with AlarmManager, saves its settings in the default
 * SharedPreferences and turns the fired alarm into playback. schedule computes the next trigger
 * time and arms an exact ACTION_ALARM broadcast to this receiver. For repeating alarms it also
 * arms a daily inexact ACTION_ALARM_SCHEDULE that calls schedule again to arm the following day.
 * onReceive handles boot (rebuilding from prefs), that re-schedule tick and the alarm itself,
 * which it forwards to PlaybackService; dispatchAlarm then hands the extras to playAlarm to set
 * volume and start the station. Each state change is announced by a local ACTION_ALARM broadcast.
 */
package com.renvezo.radiobox.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.renvezo.radiobox.station.Station;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.landezo.app.player.PlaybackService;

/**
 * Receives its own alarm actions and boot completion; every other entry point is static, and the
 * class holds no fields beyond constants.
 */
public class AlarmScheduler extends BroadcastReceiver {

    private static final Class<AlarmScheduler> receiverClass = AlarmScheduler.class;
    /**
     * FLAG_IMMUTABLE exists only from API 23, so below it no extra flag is added; every
     * PendingIntent here ORs this in, so FLAG_NO_CREATE lookups use the same flags as creation.
     */
    private static final int pendingIntentFlags = Build.VERSION.SDK_INT >= 23
            ? PendingIntent.FLAG_IMMUTABLE
            : 0;

    /**
     * Nothing happens unless stationId > 0 and hour and minute are >= 0. daysOfWeek is indexed
     * from 0 = Sunday (Calendar.DAY_OF_WEEK minus one), and null means a one-shot alarm. A new
     * call replaces any earlier alarm, because the PendingIntents share request code 0 and action,
     * and FLAG_UPDATE_CURRENT swaps in the new extras.
     */
    public static void schedule(Context context,
                                int stationId, int hour, int minute, boolean[] daysOfWeek,
                                int volumePercent) {
        if (stationId > 0 && hour >= 0 && minute >= 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // A time already past, or less than five seconds away, moves to tomorrow. Example: at
            // 07:30:02, hour 7 and minute 30 give 07:30:00 today, which is before 07:30:07, so the
            // alarm becomes 07:30 tomorrow.
            if (calendar.getTimeInMillis() < System.currentTimeMillis() + 5000) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (daysOfWeek != null) {
                // Steps forward a day at a time until it reaches a selected weekday. Example: the
                // trigger is Friday and only Monday (index 1) is set, so Fri(5), Sat(6) and Sun(0)
                // are skipped and Monday breaks. If no entry matches, including indexes beyond a
                // short array, all seven steps run and the date lands one week on.
                for (int i = 0; i < 7; i++) {
                    int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    if (daysOfWeek.length > day && daysOfWeek[day]) {
                        break;
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            long time = calendar.getTimeInMillis();

            // The formatted time is used only for the log line.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm z (EEE)", Locale.getDefault());
            String dateTime = sdf.format(new Date(time));
            log(Log.VERBOSE, "schedule: #" + stationId + (daysOfWeek != null ? " repeat" : " once")
                    + " at " + dateTime);

            // One bundle serves as the alarm extras, the re-schedule extras, the saved prefs and
            // the state broadcast; KEY_TIME holds the computed trigger instant that isScheduled
            // compares with the clock.
            Bundle bundle = new Bundle();
            bundle.putInt("net.landezo.app.PlayerService.KEY_STATION_ID", stationId);
            bundle.putInt("net.landezo.app.PlayerService.KEY_HOUR", hour);
            bundle.putInt("net.landezo.app.PlayerService.KEY_MINUTE", minute);
            bundle.putBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK", daysOfWeek);
            bundle.putInt("net.landezo.app.PlayerService.KEY_VOLUME_PERCENT", volumePercent);
            bundle.putLong("net.landezo.app.PlayerService.KEY_TIME", time);

            Intent alarmIntent = new Intent(context, receiverClass);
            alarmIntent.setAction("net.landezo.app.PlayerService.ACTION_ALARM");
            alarmIntent.putExtras(bundle);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    alarmIntent, pendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT);
            // setExact is used from KitKat on, where plain set may be deferred and batched by the
            // system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }

            // FLAG_NO_CREATE turns getBroadcast into a lookup that returns null when no matching
            // PendingIntent exists.
            final int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT;
            Intent repeatIntent = new Intent(context, receiverClass);
            repeatIntent.setAction("net.landezo.app.PlayerService.ACTION_ALARM_SCHEDULE");
            // The tick fires 15 s after the alarm time, so by then that time is past and schedule
            // moves on to the next selected day. A one-shot alarm instead cancels any tick left
            // over from an earlier repeating setup.
            if (daysOfWeek != null) {
                repeatIntent.putExtras(bundle);
                // daily re-check that schedules the next repeating alarm
                alarmManager.setInexactRepeating(AlarmManager.RTC,
                        time + 15000, AlarmManager.INTERVAL_DAY,
                        PendingIntent.getBroadcast(context, 0, repeatIntent, pendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                PendingIntent pRepeat = PendingIntent.getBroadcast(context, 0, repeatIntent, flags | pendingIntentFlags);
                if (pRepeat != null) {
                    log(Log.VERBOSE, "cancel: net.landezo.app.PlayerService.ACTION_ALARM_SCHEDULE");
                    alarmManager.cancel(pRepeat);
                }
            }

            // Saving lets rescheduleFromPrefs rebuild the alarm after a reboot, since AlarmManager
            // alarms do not survive one.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            _saveState(prefs, bundle);

            setBootReceiverEnabled(context, true);

            // Sends the new settings to receivers in the same process so they can refresh.
            Intent stateChangeIntent = new Intent("net.landezo.app.PlayerService.ACTION_ALARM");
            stateChangeIntent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(stateChangeIntent);
        }
    }

    /**
     * True when the state is not marked off and is either repeating or still in the future. A
     * missing ACTION_ALARM flag counts as on, so bundles built by schedule pass, while prefs whose
     * flag cancelAll removed load as off. Example: a one-shot with KEY_TIME an hour ago gives
     * false, and the same state with days set gives true.
     */
    public static boolean isScheduled(Bundle state) {
        if (state == null) return false;
        if (!state.getBoolean("net.landezo.app.PlayerService.ACTION_ALARM", true)) return false;
        long time = state.getLong("net.landezo.app.PlayerService.KEY_TIME");
        boolean[] daysOfWeek = state.getBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK");
        return time >= System.currentTimeMillis() || daysOfWeek != null;
    }

    /**
     * Boot path: when the saved state is absent or no longer live, the boot receiver is disabled.
     * Otherwise the alarm is re-armed through schedule, which recomputes the trigger from hour and
     * minute rather than reusing the stored time.
     */
    private static void rescheduleFromPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle bundle = _loadState(prefs);
        if (!isScheduled(bundle)) {
            setBootReceiverEnabled(context, false);
            return;
        }
        scheduleFromBundle(context, bundle);
    }

    /**
     * Cancels both PendingIntents, then removes only the enabled flag from prefs. The other keys
     * stay, but _loadState reads the missing flag as false, so isScheduled rejects them. The
     * broadcast carries no extras.
     */
    public static void cancelAll(Context context) {
        cancelAlarms(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        _saveState(prefs, null);
        Intent stateChangeIntent = new Intent("net.landezo.app.PlayerService.ACTION_ALARM");
        LocalBroadcastManager.getInstance(context).sendBroadcast(stateChangeIntent);
    }

    /**
     * Reconciles AlarmManager with prefs and returns the saved state, or null when none is valid.
     * If an alarm is armed but the state is stale, the alarms are cancelled. If the state looks
     * live but no alarm is armed, everything is cleared. Intent matching ignores extras, so the
     * lookup finds the armed alarm whatever its bundle holds.
     */
    public static Bundle getAlarmState(Context context) {
        Intent intent = new Intent(context, receiverClass);
        intent.setAction("net.landezo.app.PlayerService.ACTION_ALARM");
        boolean active = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_NO_CREATE | pendingIntentFlags) != null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle bundle = _loadState(prefs);
        if (active) {
            if (!isScheduled(bundle)) {
                log(Log.WARN, "getAndTestState: cancel");
                cancelAlarms(context);
            }
        } else {
            if (isScheduled(bundle)) {
                log(Log.WARN, "getAndTestState: clear 'enabled'");
                cancelAll(context);
                // bundle is non-null here because isScheduled returned true. Prefs were already
                // cleared by cancelAll, so this only marks the returned copy as off for the
                // caller.
                bundle.putBoolean("net.landezo.app.PlayerService.ACTION_ALARM", false);
            }
        }
        return bundle;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (TextUtils.isEmpty(action)) return;

        log(Log.VERBOSE, "onReceive: " + action);

        Bundle extras = intent.getExtras();
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                rescheduleFromPrefs(context);
                break;

            // Daily tick from a repeating alarm: re-arms the next occurrence from its extras.
            case "net.landezo.app.PlayerService.ACTION_ALARM_SCHEDULE":
                if (extras != null) {
                    scheduleFromBundle(context, extras);
                }
                break;

            case "net.landezo.app.PlayerService.ACTION_ALARM":
                // An alarm that fires while the device is in car UI mode is dropped, not deferred;
                // a repeating alarm still re-arms through its daily tick.
                if (isCarMode(context)) {
                    log(Log.DEBUG, "car: alarm skipped");
                } else if (extras != null && isValidAlarm(extras)) {
                    // The same intent, with its action and extras, is retargeted at
                    // PlaybackService. A SecurityException from starting the service is logged so
                    // the receiver does not crash.
                    intent.setClass(context, PlaybackService.class);
                    try {
                        ContextCompat.startForegroundService(context, intent);
                    } catch (SecurityException ex) {
                        log(Log.WARN, "onReceive: SecurityException: " + ex.getMessage());
                    }
                }
                break;
        }
    }

    private static boolean isCarMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Playback-side entry: only ACTION_ALARM intents that carry extras reach playAlarm, and
     * anything else, including null, is ignored.
     */
    public static void dispatchAlarm(Context context, Intent intent, MediaSessionCompat.Callback callback) {
        if (intent == null) return;
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        switch (action) {
            case "net.landezo.app.PlayerService.ACTION_ALARM":
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    playAlarm(context, extras, callback);
                }
                break;
        }
    }

    private static void log(int priority, String message) {
        // Messages go to the Crashlytics log under a fixed tag.
        Crashlytics.log(priority, "AlarmManager", message);
    }

    /**
     * Switches this receiver component on or off in the package manager. schedule turns it on;
     * cancelAlarms, a one-shot playAlarm and an empty boot restore turn it off. DONT_KILL_APP
     * keeps the running process alive through the change.
     */
    private static void setBootReceiverEnabled(Context context, boolean enable) {
        log(Log.VERBOSE, "_enableBootReceiver: " + enable);
        ComponentName component = new ComponentName(context, receiverClass);
        int setting = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        context.getPackageManager().setComponentEnabledSetting(component, setting,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Reads the schedule arguments back from a bundle. A missing hour or minute reads as -1 and a
     * missing station id as 0, which schedule then ignores.
     */
    private static void scheduleFromBundle(Context context, Bundle extras) {
        int stationId = extras.getInt("net.landezo.app.PlayerService.KEY_STATION_ID");
        int hour = extras.getInt("net.landezo.app.PlayerService.KEY_HOUR", -1);
        int minute = extras.getInt("net.landezo.app.PlayerService.KEY_MINUTE", -1);
        boolean[] daysOfWeek = extras.getBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK");
        int volumePercent = extras.getInt("net.landezo.app.PlayerService.KEY_VOLUME_PERCENT");
        schedule(context, stationId, hour, minute, daysOfWeek, volumePercent);
    }

    /**
     * Looks up each PendingIntent without creating one and cancels it in AlarmManager. Matching
     * uses action and component, so the stored extras do not matter.
     */
    private static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        log(Log.VERBOSE, "cancel");

        final int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT;
        Intent intent = new Intent(context, receiverClass);
        intent.setAction("net.landezo.app.PlayerService.ACTION_ALARM");
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                intent, flags | pendingIntentFlags);
        if (pending != null) {
            log(Log.VERBOSE, "cancel: net.landezo.app.PlayerService.ACTION_ALARM");
            alarmManager.cancel(pending);
        }

        intent = new Intent(context, receiverClass);
        intent.setAction("net.landezo.app.PlayerService.ACTION_ALARM_SCHEDULE");
        pending = PendingIntent.getBroadcast(context, 0,
                intent, flags | pendingIntentFlags);
        if (pending != null) {
            log(Log.VERBOSE, "cancel: net.landezo.app.PlayerService.ACTION_ALARM_SCHEDULE");
            alarmManager.cancel(pending);
        }

        setBootReceiverEnabled(context, false);
    }

    /**
     * Rejects a bad id, hour or minute, a weekday not selected today, or a delivery outside the
     * time window. Example: an alarm set for 07:00 and delivered at 07:10 gives a delta of 600000
     * ms and is accepted; delivered at 07:20 it gives 1200000 > 900000 and is skipped.
     */
    private static boolean isValidAlarm(Bundle extras) {
        int stationId = extras.getInt("net.landezo.app.PlayerService.KEY_STATION_ID");
        int hour = extras.getInt("net.landezo.app.PlayerService.KEY_HOUR", -1);
        int minute = extras.getInt("net.landezo.app.PlayerService.KEY_MINUTE", -1);
        if (stationId <= 0 || hour < 0 || minute < 0) {
            log(Log.WARN, "_isValid: stationId/hour/minute < 0");
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        boolean[] dayOfWeek = extras.getBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK");
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek != null && (dayOfWeek.length <= day || !dayOfWeek[day])) {
            log(Log.VERBOSE, "_isValid: skipped: day of week mismatch: " + Arrays.toString(dayOfWeek));
            return false;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // accepted from one minute before to 15 minutes after the set time
        long delta = System.currentTimeMillis() - calendar.getTimeInMillis();
        if (delta > 15 * DateUtils.MINUTE_IN_MILLIS || delta < -DateUtils.MINUTE_IN_MILLIS) {
            log(Log.VERBOSE, "_isValid: skipped: delta " + delta);
            return false;
        }

        return true;
    }

    /**
     * Raises STREAM_MUSIC to at least volumePercent of its maximum and never lowers it. The step
     * is skipped when the volume is fixed (checked only from Lollipop) or the percent is 0. It
     * then starts playback of the station id through the callback.
     */
    private static void playAlarm(Context context, Bundle extras, MediaSessionCompat.Callback callback) {
        int stationId = extras.getInt("net.landezo.app.PlayerService.KEY_STATION_ID");
        log(Log.VERBOSE, "_alarm: #" + stationId);
        AudioManager audioManager = (AudioManager)
                context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            log(Log.WARN, "_alarm: AudioManager == null");
            return;
        }
        boolean isVolumeFixed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && audioManager.isVolumeFixed();
        int volumePercent = extras.getInt("net.landezo.app.PlayerService.KEY_VOLUME_PERCENT", 0);
        if (!isVolumeFixed && volumePercent > 0) {
            // Example: a maximum of 15 at 40% gives 15*40/100 = 6 by integer division, applied
            // only if the current level is below 6; flag 0 shows no volume UI.
            int minimalVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumePercent / 100;
            if (minimalVolume > audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, minimalVolume, 0);
            }
        }
        // If Station.fromBundle builds a station from the first prefix, it is written into the
        // same extras under the second prefix before the callback receives them.
        Station station = Station.fromBundle(extras, "net.landezo.app.PlayerService.KEY_STATION.");
        if (station != null) {
            station.writeToBundle(extras, "com.renvezo.radiobox.player.PlaybackService.KEY_STATION.");
        }
        callback.onPlayFromMediaId(String.valueOf(stationId), extras);

        // A one-shot alarm is finished once played, so the boot receiver is turned off and a state
        // broadcast without extras is sent. Repeating alarms keep going through the daily tick.
        boolean repeat = extras.getBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK") != null;
        if (!repeat) {
            setBootReceiverEnabled(context, false);
            Intent stateChangeIntent = new Intent("net.landezo.app.PlayerService.ACTION_ALARM");
            LocalBroadcastManager.getInstance(context).sendBroadcast(stateChangeIntent);
        }
    }

    /**
     * A null bundle clears only the enabled flag. Otherwise the flag is written as true along with
     * each field. SharedPreferences has no boolean array, so days are stored as text like
     * "false,true,false", and the key is removed when days are null.
     */
    private static void _saveState(SharedPreferences prefs, Bundle bundle) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (bundle == null) {
            editor.remove("net.landezo.app.PlayerService.ACTION_ALARM");
            editor.apply();
            return;
        }
        editor.putBoolean("net.landezo.app.PlayerService.ACTION_ALARM", true);
        editor.putInt("net.landezo.app.PlayerService.KEY_STATION_ID",
                bundle.getInt("net.landezo.app.PlayerService.KEY_STATION_ID"));
        editor.putInt("net.landezo.app.PlayerService.KEY_HOUR",
                bundle.getInt("net.landezo.app.PlayerService.KEY_HOUR", -1));
        editor.putInt("net.landezo.app.PlayerService.KEY_MINUTE",
                bundle.getInt("net.landezo.app.PlayerService.KEY_MINUTE", -1));
        editor.putLong("net.landezo.app.PlayerService.KEY_TIME",
                bundle.getLong("net.landezo.app.PlayerService.KEY_TIME"));
        editor.putInt("net.landezo.app.PlayerService.KEY_VOLUME_PERCENT",
                bundle.getInt("net.landezo.app.PlayerService.KEY_VOLUME_PERCENT"));
        boolean[] dayOfWeek = bundle.getBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK");
        if (dayOfWeek != null) {
            final String[] items = new String[dayOfWeek.length];
            for (int i = 0; i < dayOfWeek.length; i++) {
                items[i] = String.valueOf(dayOfWeek[i]);
            }
            editor.putString("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK", TextUtils.join(",", items));
        } else {
            editor.remove("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK");
        }
        editor.apply();
    }

    /**
     * Returns null when the stored id, hour or minute is missing or invalid. Days are parsed back
     * from the comma text; Boolean.parseBoolean gives false for anything but "true" in any case,
     * and an empty or missing string gives null, meaning one-shot. A missing time reads as 0 and a
     * missing flag as false.
     */
    private static Bundle _loadState(SharedPreferences prefs) {
        // falls back to the id stored with the station data
        int stationId = prefs.getInt("net.landezo.app.PlayerService.KEY_STATION_ID",
                prefs.getInt("net.landezo.app.PlayerService.KEY_STATION._id", 0));
        int hour = prefs.getInt("net.landezo.app.PlayerService.KEY_HOUR", -1);
        int minute = prefs.getInt("net.landezo.app.PlayerService.KEY_MINUTE", -1);
        if (stationId <= 0 || hour < 0 || minute < 0) {
            return null;
        }

        boolean[] dayOfWeek = null;
        String dow = prefs.getString("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK", null);
        if (!TextUtils.isEmpty(dow)) {
            String[] split = dow.split(",");
            dayOfWeek = new boolean[split.length];
            for (int i = 0; i < split.length; i++) {
                dayOfWeek[i] = Boolean.parseBoolean(split[i]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("net.landezo.app.PlayerService.ACTION_ALARM",
                prefs.getBoolean("net.landezo.app.PlayerService.ACTION_ALARM", false));
        bundle.putInt("net.landezo.app.PlayerService.KEY_STATION_ID", stationId);
        bundle.putInt("net.landezo.app.PlayerService.KEY_HOUR", hour);
        bundle.putInt("net.landezo.app.PlayerService.KEY_MINUTE", minute);
        bundle.putBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK", dayOfWeek);
        bundle.putLong("net.landezo.app.PlayerService.KEY_TIME",
                prefs.getLong("net.landezo.app.PlayerService.KEY_TIME", 0));
        bundle.putInt("net.landezo.app.PlayerService.KEY_VOLUME_PERCENT",
                prefs.getInt("net.landezo.app.PlayerService.KEY_VOLUME_PERCENT", 0));

        return bundle;
    }
}
