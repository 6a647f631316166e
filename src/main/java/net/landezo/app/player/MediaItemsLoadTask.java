/*
 * Builds the media browser's list of playable items from the stations held by PlaybackService, off
 * the main thread, and delivers it to the browser's Result callback. The service is held weakly;
 * if it is gone, the background step yields null and onPostExecute sends nothing. Every item
 * carries the same extras Bundle, which holds the comma-joined ids of all stations, so each item
 * also carries the full ordered playlist.
 */
package net.landezo.app.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.renvezo.radiobox.station.Station;
import com.renvezo.radiobox.util.Strings;

import net.landezo.app.LandeZoApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pe.radiomiraflores.android.R;

class MediaItemsLoadTask extends AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>> {
    private final WeakReference<PlaybackService> service;
    private final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> callback;

    public MediaItemsLoadTask(PlaybackService service,
            MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> callback) {
        this.service = new WeakReference<>(service);
        this.callback = callback;
    }

    @Override
    protected List<MediaBrowserCompat.MediaItem> doInBackground(Void... voids) {
        PlaybackService service = this.service.get();
        if (service == null)
            return null;

        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        LandeZoApplication application = (LandeZoApplication) service.getApplication();
        List<Station> stations = service.getStations();
        List<Integer> stationIds = new ArrayList<>();
        for (Station station : stations)
            stationIds.add(station.stationId);
        Bundle extras = null;
        // With stations 3 and 7 the extra is "3,7". An empty station list leaves extras null, and
        // an empty list is still sent.
        if (!stationIds.isEmpty()) {
            extras = new Bundle(1);
            extras.putString(
                    "com.renvezo.radiobox.player.PlaybackService.KEY_PLAYLIST_STR", TextUtils.join(",", stationIds));
        }
        for (Station station : stations)
            result.add(toMediaItem(station, extras, application));
        return result;
    }

    @Override
    protected void onPostExecute(List<MediaBrowserCompat.MediaItem> list) {
        super.onPostExecute(list);

        if (list != null)
            callback.sendResult(list);
    }

    private MediaBrowserCompat.MediaItem toMediaItem(
            Station station, Bundle extras, LandeZoApplication application) {
        // The media id is the station id in decimal, so station 7 becomes "7".
        String mediaId = String.valueOf(station.stationId);
        MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder();

        description.setMediaId(mediaId);
        description.setSubtitle(station.website);
        description.setTitle(station.name);
        description.setExtras(extras);

        String artUri = application.getLogoUrl(station);
        // The icon URI is set only when the application returns a non-empty logo URL. The bitmap
        // is the bundled notification drawable, not the logo, and it is passed through
        // prepareIconBitmap only if decoding gave a non-recycled bitmap.
        if (!TextUtils.isEmpty(artUri)) {
            description.setIconUri(Uri.parse(artUri));

            Bitmap bitmap = BitmapFactory.decodeResource(application.getResources(), R.drawable.ic_notification);
            if (bitmap != null && !bitmap.isRecycled())
                description.setIconBitmap(Strings.prepareIconBitmap(bitmap));
        }

        return new MediaBrowserCompat.MediaItem(
                description.build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

}
