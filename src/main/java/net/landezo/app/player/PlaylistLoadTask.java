/*
 * Picks what to play when a playlist load is requested. In the background it takes the service's
 * stations, turns their ids into an int array in list order, and chooses the first station with a
 * null StationInfo. On the main thread it makes that station current, stores the playlist and
 * starts playback with the alarm flag false.
 */
package net.landezo.app.player;

import android.os.AsyncTask;
import android.util.Pair;

import com.renvezo.radiobox.station.Station;
import com.renvezo.radiobox.station.StationInfo;
import com.renvezo.radiobox.util.Strings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class PlaylistLoadTask
        extends AsyncTask<String, Void, Pair<Pair<Station, StationInfo>, int[]>> {
    private final WeakReference<PlaybackService> service;

    public PlaylistLoadTask(PlaybackService service, int loadCount) {
        this.service = new WeakReference<>(service);
    }

    @Override
    protected Pair<Pair<Station, StationInfo>, int[]> doInBackground(String... params) {
        PlaybackService service = this.service.get();
        if (service == null)
            return null;

        List<Station> stations = service.getStations();
        // A collected service or an empty station list yields null, and onPostExecute then does
        // nothing.
        if (stations.isEmpty())
            return null;

        ArrayList<Integer> stationIds = new ArrayList<>();
        for (Station station : stations)
            stationIds.add(station.stationId);
        int[] playlist = Strings.toIntArray(stationIds);

        return Pair.create(Pair.create(stations.get(0), null), playlist);
    }

    @Override
    protected void onPostExecute(Pair<Pair<Station, StationInfo>, int[]> result) {
        super.onPostExecute(result);

        if (result == null)
            return;

        // The service is read again here because it may have been collected while the background
        // step ran.
        PlaybackService service = this.service.get();
        if (service == null)
            return;

        service.setCurrentStation(result.first.first, result.first.second);
        if (result.second != null)
            service.setPlaylist(result.second);

        service.playStation(result.first.first, result.first.second, result.second, false);
    }

}
