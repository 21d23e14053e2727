/*
 * Pairs a SongieTrack with the time the record was created and converts it to and from JSON with
 * Gson; records order by that time.
 */
package com.teltevan.songie.data;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Since;

import java.util.GregorianCalendar;

public class SongieHistoryRecord implements Comparable
{
    @Since(1.0) public SongieTrack Track;
    @Since(1.0) public GregorianCalendar Time = new GregorianCalendar();

    public SongieHistoryRecord(SongieTrack track)
    {
        Track = track;
    }

    public String ToGson() {
        Gson gson = new Gson();
        return(gson.toJson(this));
    }

    public static SongieHistoryRecord FromGson(String gson) {
        Gson g = new Gson();
        return g.fromJson(gson, SongieHistoryRecord.class);
    }

    @Override
    public int compareTo(@NonNull Object another) {
        if(another instanceof SongieHistoryRecord)
        {
            SongieHistoryRecord record = (SongieHistoryRecord)another;
            // Earlier times sort first; comparing with any other type returns 0, so it counts as
            // equal.
            return Time.compareTo(record.Time);
        }
        return 0;
    }
}
