/*
 * Writes two Stations into one Parcel and reads them back in the same order. A station never given
 * a stationId reads back as null, but its bytes must still be consumed, so that the second station
 * comes out whole.
 */
package com.renvezo.radiobox.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationTest {
    @Test
    public void stationWithoutIdIsReadPastInAParcel() {
        Station unsaved = new Station();
        unsaved.name = "Unsaved";
        Station saved = new Station();
        saved.stationId = 7;
        saved.streamUrl = "http://127.0.0.1/live.mp3";
        Parcel parcel = Parcel.obtain();
        unsaved.writeToParcel(parcel, 0);
        saved.writeToParcel(parcel, 0);
        // This rewinds to the start so that reading sees what was written; without it the reader
        // would begin past the end.
        parcel.setDataPosition(0);
        // The unsaved station is consumed here and returns null, which leaves the parcel at the
        // start of the saved one.
        assertNull(Station.CREATOR.createFromParcel(parcel));
        Station read = Station.CREATOR.createFromParcel(parcel);
        assertEquals(7, read.stationId);
        assertEquals("http://127.0.0.1/live.mp3", read.getStreamUrl());
        parcel.recycle();
    }
}
