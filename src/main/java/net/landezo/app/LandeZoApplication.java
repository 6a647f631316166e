/*
 * Application class that supplies the React Native host, starts crash reporting and the native
 * library loader on creation, and answers fixed configuration and per-station URL lookups. The
 * host builds its package list from the autolinked packages plus AppPackage and loads the
 * JavaScript entry module "index" with developer support off. getConfig holds the raw string
 * values, and getBooleanConfig and getIntConfig parse them, falling back to false or 0 for unknown
 * keys.
 */
package net.landezo.app;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.renvezo.radiobox.station.Station;

import io.fabric.sdk.android.Fabric;

import java.util.List;

@SuppressLint("Registered")
public class LandeZoApplication extends MultiDexApplication implements ReactApplication {

    private final ReactNativeHost reactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    // Autolinked packages come first and AppPackage is appended, so its modules
                    // join the same list the host registers.
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    packages.add(new AppPackage());
                    return packages;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics is built with its core explicitly enabled through disabled(false) and
        // registered through Fabric before the native loader starts.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        // SoLoader has to be initialized before React Native loads its native libraries; false
        // means no native exopackage.
        SoLoader.init(this, false);
    }

    public String getLogoUrl(Station station) {
        return station.getLogoUrl();
    }

    public String getStreamUrl(Station station) {
        return station.getStreamUrl();
    }

    public String getTrackInfoUrl(Station station) {
        return station.getTrackInfoUrl();
    }

    /**
     * Returns the raw string for a known key and null for any other key; numbers and flags are
     * stored as strings too.
     */
    public String getConfig(String key) {
        switch (key) {
            case "PLAYER_USER_AGENT":
                return "LandeZo.net";
            case "DISABLE_OK_HTTP":
                return "false";
            case "LIST_PREFETCH_SIZE":
                return "600";
            case "CAST_ENABLED":
                return "true";
            case "CLEAR_FOREGROUND":
                return "true";
            case "VOLUME_STEP_ALARM":
                return "2";
            case "VOLUME_STEP_TIMER":
                return "10";
            case "VOLUME_STEP_NORMAL":
                return "20";
            case "MEDIA_BUTTON_AUTOPLAY":
                return "true";
            default:
                return null;
        }
    }

    /**
     * An unknown key gives null, which TextUtils.isEmpty treats as empty, so the result is false;
     * for example CAST_ENABLED gives "true" and so true.
     */
    public boolean getBooleanConfig(String key) {
        final String value = getConfig(key);
        if (!TextUtils.isEmpty(value)) {
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    /**
     * Same fallback as getBooleanConfig but yields 0; for example VOLUME_STEP_TIMER maps to "10"
     * and returns 10, while a non-numeric value would make Integer.parseInt throw
     * NumberFormatException.
     */
    public int getIntConfig(String key) {
        final String value = getConfig(key);
        if (!TextUtils.isEmpty(value)) {
            return Integer.parseInt(value);
        }
        return 0;
    }

    public Boolean getDisableOkHttp() {
        return null;
    }

    public int getDefaultVolume() {
        return 0;
    }

    public boolean isDebugMode() {
        return false;
    }

    /**
     * Looks up the analytics instance on each call rather than keeping a reference.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }

    public String getPingUrl(Station station) {
        return station.getPingUrl();
    }
}
