/*
 * Finds a station by id among the service's stations in the background. On the main thread it
 * makes that station current, then, if playWhenFound was set, starts playback with the stored
 * playlist and alarm flag.
 */
package net.landezo.app.player;

import android.os.AsyncTask;
import android.util.Pair;

import com.renvezo.radiobox.station.Station;
import com.renvezo.radiobox.station.StationInfo;

import java.lang.ref.WeakReference;

class StationLookupTask extends AsyncTask<Integer, Void, Pair<Station, StationInfo>> {
    private final WeakReference<PlaybackService> service;
    private final boolean playWhenFound;
    private final int[] playlist;
    private final boolean isAlarm;

    public StationLookupTask(
            PlaybackService service, boolean playWhenFound, int[] playlist, boolean isAlarm) {
        this.service = new WeakReference<>(service);
        this.playWhenFound = playWhenFound;
        this.playlist = playlist;
        this.isAlarm = isAlarm;
    }

    @Override
    protected Pair<Station, StationInfo> doInBackground(Integer... params) {
        PlaybackService service = this.service.get();
        if (service == null)
            return null;

        // Only the first parameter is used. The scan returns the first station whose id matches,
        // so with stations 3 and 7 and a request for 7, the second station is chosen.
        int stationId = params[0];
        for (Station station : service.getStations()) {
            if (station.stationId == stationId)
                return Pair.create(station, null);
        }

        // An id that matches no station gives null, which leaves the current station unchanged.
        return null;
    }

    @Override
    protected void onPostExecute(Pair<Station, StationInfo> result) {
        super.onPostExecute(result);

        if (result == null)
            return;

        PlaybackService service = this.service.get();
        if (service == null)
            return;

        service.setCurrentStation(result.first, result.second);

        if (playWhenFound)
            service.playStation(result.first, result.second, playlist, isAlarm);
    }

}
