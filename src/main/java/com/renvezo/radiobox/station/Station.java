/*
 * Holds one radio station's details and moves them between a Parcel, SharedPreferences and a
 * Bundle. The Parcel form carries twenty fields, all but genre, in one fixed order shared by
 * writeToParcel and readFromParcel. The preference and Bundle forms carry eleven fields under
 * prefix-built keys, written by writeToEditor or writeToBundle and read back by fromPreferences or
 * fromBundle. Each reader returns null for an id of zero or less.
 */
package com.renvezo.radiobox.station;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Station extends data.base.model.Entity implements Parcelable {

    public int stationId;
    public String name;
    public String subtitle;
    public int status;
    public String streamUrl;
    public int streamType;
    public String trackInfoUrl;
    public String quality;
    public String description;
    public int podcastId;
    public String logoUrl;
    /**
     * Also serves as the frequency text that getFrequencyText formats; an empty value there gives
     * an empty line.
     */
    public String pingUrl;
    public int rank;
    public int listeners;
    public String website;
    public int countryId;
    public boolean starred;
    public int played;
    public int sortOrder;
    public int listenerCount;
    /**
     * Not written to the Parcel, preferences or Bundle, so a copy made through any of them loses
     * it.
     */
    public String genre;

    /**
     * Lets Android rebuild a Station from a Parcel; a record whose id is zero or negative comes
     * back as null.
     */
    public static final Parcelable.Creator<Station> CREATOR = new Creator<Station>() {

        @Override
        public Station createFromParcel(Parcel source) {
            return Station.readFromParcel(source);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later read. All fields are read before the id check, so even a rejected record,
     * such as id 0, is fully consumed and the next record starts in the right place.
     */
    public static Station readFromParcel(Parcel source) {
        int id = source.readInt();
        Station station = new Station();
        station.stationId = id;
        station.subtitle = source.readString();
        station.name = source.readString();
        station.countryId = source.readInt();
        station.rank = source.readInt();
        station.listeners = source.readInt();
        station.quality = source.readString();
        station.status = source.readInt();
        station.description = source.readString();
        station.website = source.readString();
        station.logoUrl = source.readString();
        station.starred = source.readByte() != 0;
        station.streamUrl = source.readString();
        station.trackInfoUrl = source.readString();
        station.podcastId = source.readInt();
        station.played = source.readInt();
        station.sortOrder = source.readInt();
        station.listenerCount = source.readInt();
        station.streamType = source.readInt();
        station.pingUrl = source.readString();
        return id <= 0 ? null : station;
    }

    /**
     * Keys are prefix plus field name, with an underscore only before id: prefix "last" reads
     * "last_id", "lastname" and so on. A missing or non-positive id returns null; other missing
     * values fall back to null or 0, and fields not stored here keep their defaults.
     */
    public static Station fromPreferences(SharedPreferences prefs, String prefix) {
        int id = prefs.getInt(prefix + "_id", 0);
        if (id <= 0) return null;
        Station station = new Station();
        station.stationId = id;
        station.name = prefs.getString(prefix + "name", null);
        station.setSubtitle(prefs.getString(prefix + "subtitle", null));
        station.status = prefs.getInt(prefix + "status", 0);
        station.setStreamUrl(prefs.getString(prefix + "streamUrl", null));
        station.streamType = prefs.getInt(prefix + "streamType", 0);
        station.setTrackInfoUrl(prefs.getString(prefix + "trackInfoUrl", null));
        station.setQuality(prefs.getString(prefix + "quality", null));
        station.setPodcastId(prefs.getInt(prefix + "podcastId", 0));
        station.setLogoUrl(prefs.getString(prefix + "logoUrl", null));
        station.setPingUrl(prefs.getString(prefix + "pingUrl", null));
        return station;
    }

    /**
     * Same keys and defaults as fromPreferences, read from a Bundle filled by writeToBundle; an id
     * of 0 or less gives null.
     */
    public static Station fromBundle(Bundle bundle, String prefix) {
        int id = bundle.getInt(prefix + "_id", 0);
        if (id <= 0) return null;
        Station station = new Station();
        station.stationId = id;
        station.name = bundle.getString(prefix + "name", null);
        station.setSubtitle(bundle.getString(prefix + "subtitle", null));
        station.status = bundle.getInt(prefix + "status", 0);
        station.setStreamUrl(bundle.getString(prefix + "streamUrl", null));
        station.streamType = bundle.getInt(prefix + "streamType", 0);
        station.setTrackInfoUrl(bundle.getString(prefix + "trackInfoUrl", null));
        station.setQuality(bundle.getString(prefix + "quality", null));
        station.setPodcastId(bundle.getInt(prefix + "podcastId", 0));
        station.setLogoUrl(bundle.getString(prefix + "logoUrl", null));
        station.setPingUrl(bundle.getString(prefix + "pingUrl", null));
        return station;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stationId);
        dest.writeString(subtitle);
        dest.writeString(name);
        dest.writeInt(countryId);
        dest.writeInt(rank);
        dest.writeInt(listeners);
        dest.writeString(quality);
        dest.writeInt(status);
        dest.writeString(description);
        dest.writeString(website);
        dest.writeString(logoUrl);
        // The boolean travels as one byte, 1 for true and 0 for false, which readFromParcel turns
        // back with != 0.
        dest.writeByte((byte) (starred ? 1 : 0));
        dest.writeString(streamUrl);
        dest.writeString(trackInfoUrl);
        dest.writeInt(podcastId);
        dest.writeInt(played);
        dest.writeInt(sortOrder);
        dest.writeInt(listenerCount);
        dest.writeInt(streamType);
        dest.writeString(pingUrl);
    }

    public int getPodcastId() {
        return podcastId;
    }

    public String getQuality() {
        return quality;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getTrackInfoUrl() {
        return trackInfoUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setPodcastId(int podcastId) {
        this.podcastId = podcastId;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setTrackInfoUrl(String trackInfoUrl) {
        this.trackInfoUrl = trackInfoUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setPingUrl(String pingUrl) {
        this.pingUrl = pingUrl;
    }
    public String getLogoUrl() {
        return logoUrl;
    }

    public String getPingUrl() {
        return pingUrl;
    }

    /**
     * Returns subtitle, not name, so callers asking for a title get the same value as getSubtitle.
     */
    public String getTitle() {
        return subtitle;
    }

    public String getSuffix(String separator) {
        // A null or empty name gives "" with no separator; otherwise separator " - " and name
        // "Jazz" give " - Jazz".
        return TextUtils.isEmpty(name) ? "" : separator + name;
    }

    // keeps the user's heart rating of a station
    public static void saveStarred(int stationId, boolean starred, Context context) {
        // Writes to the "starred" preferences file under the id as text, so station 42 uses key
        // "42"; apply saves in the background and no Station object's starred field is changed.
        context.getSharedPreferences("starred", 0).edit()
                .putBoolean(String.valueOf(stationId), starred).apply();
    }

    public static void reservedHook(int flags, boolean updateCategories, Context context) {}

    /**
     * A null or empty frequency returns "" and drops the prefix too; otherwise, with prefix "On "
     * and frequency "1200", bits 0x20 give "On 1200 kHz, AM" and bits 0 give "On 1200 MHz, FM".
     */
    public static String formatFrequency(String frequency, int qualityBits, String prefix) {
        if (TextUtils.isEmpty(frequency))
            return "";
        // 0x20 marks an AM station
        if ((qualityBits & 0x20) != 0)
            return prefix + frequency + " kHz, AM";
        else
            return prefix + frequency + " MHz, FM";
    }

    public String getFrequencyText(String prefix) {
        // Uses pingUrl as the frequency and status as the flag bits, so status 0x20, pingUrl "720"
        // and prefix "" yield "720 kHz, AM".
        return formatFrequency(pingUrl, status, prefix);
    }

    /**
     * Only stages values, so the caller must apply or commit the editor. Keys match what
     * fromPreferences reads, and putString with a null value removes that key, which reads back as
     * null.
     */
    public void writeToEditor(SharedPreferences.Editor editor, String prefix) {
        editor.putInt(prefix + "_id", stationId);
        editor.putString(prefix + "name", name);
        editor.putString(prefix + "subtitle", getSubtitle());
        editor.putInt(prefix + "status", status);
        editor.putString(prefix + "streamUrl", getStreamUrl());
        editor.putInt(prefix + "streamType", streamType);
        editor.putString(prefix + "trackInfoUrl", getTrackInfoUrl());
        editor.putString(prefix + "quality", getQuality());
        editor.putInt(prefix + "podcastId", getPodcastId());
        editor.putString(prefix + "logoUrl", getLogoUrl());
        editor.putString(prefix + "pingUrl", getPingUrl());
    }

    public void writeToBundle(Bundle bundle, String prefix) {
        // Mirrors writeToEditor into a Bundle for fromBundle; using different prefixes lets one
        // Bundle hold more than one station.
        bundle.putInt(prefix + "_id", stationId);
        bundle.putString(prefix + "name", name);
        bundle.putString(prefix + "subtitle", getSubtitle());
        bundle.putInt(prefix + "status", status);
        bundle.putString(prefix + "streamUrl", getStreamUrl());
        bundle.putInt(prefix + "streamType", streamType);
        bundle.putString(prefix + "trackInfoUrl", getTrackInfoUrl());
        bundle.putString(prefix + "quality", getQuality());
        bundle.putInt(prefix + "podcastId", getPodcastId());
        bundle.putString(prefix + "logoUrl", getLogoUrl());
        bundle.putString(prefix + "pingUrl", getPingUrl());
    }
}
