package net.landezo.app.player;

import android.os.AsyncTask;
import android.util.Pair;

import com.renvezo.radiobox.station.Station;
import com.renvezo.radiobox.station.StationInfo;

import java.lang.ref.WeakReference;

class StationLookupTask extends AsyncTask<Integer, Void, Pair<Station, StationInfo>> {
    private final WeakReference<PlaybackService> service;
    private final boolean applyExtras;
    private final int[] extraIds;
    private final boolean extraFlag;

    public StationLookupTask(
            PlaybackService service, boolean applyExtras, int[] extraIds, boolean extraFlag) {
        this.service = new WeakReference<>(service);
        this.applyExtras = applyExtras;
        this.extraIds = extraIds;
        this.extraFlag = extraFlag;
    }

    @Override
    protected Pair<Station, StationInfo> doInBackground(Integer... params) {
        PlaybackService service = this.service.get();
        if (service == null)
            return null;

        int stationId = params[0];
        for (Station station : service.getStations()) {
            if (station.stationId == stationId)
                return Pair.create(station, null);
        }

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

        if (applyExtras)
            service.playStation(result.first, result.second, extraIds, extraFlag);
    }

}
