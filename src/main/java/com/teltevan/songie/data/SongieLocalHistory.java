/*
 * Holds the list of played-track records and stores it as one JSON string under the LocalHistory
 * key of SongiePreferences. Read returns an empty history when nothing is stored; otherwise
 * FromGson parses the string and sorts it by record time, oldest first. FilterLast keeps only the
 * newest records, and Save writes the list back. Listeners added through RegisterOnChangeListener
 * get onHistoryChanged whenever that key changes.
 */
package com.teltevan.songie.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.Since;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SongieLocalHistory {

    public abstract static class SongieHistoryListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changes to other keys in the same store, such as the BeforeSong or Delay settings,
            // are ignored.
            if("LocalHistory".equals(key)) {
                onHistoryChanged();
            }
        }

        public abstract void onHistoryChanged();
    };

    private static class RecordsComparator implements Comparator<SongieHistoryRecord> {

        private static RecordsComparator instance;

        /**
         * Lazily creates one comparator that every Sort call reuses.
         */
        private static RecordsComparator Instance() {
            if(instance == null) {
                instance = new RecordsComparator();
            }
            return instance;
        };

        @Override
        public int compare(SongieHistoryRecord lhs, SongieHistoryRecord rhs) {
            return lhs.compareTo(rhs);
        }
    };

    @Since(1.0)
    public List<SongieHistoryRecord> List = new ArrayList<SongieHistoryRecord>();

    public void Save(Context context) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("SongiePreferences",
                Context.MODE_PRIVATE).edit();
        prefsEditor.putString("LocalHistory", ToGson());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a Read right after Save sees the new list.
        prefsEditor.apply();
    };

    public static SongieLocalHistory Read(Context context) {
        String localHistoryGson = context.getSharedPreferences("SongiePreferences",
                Context.MODE_PRIVATE).getString("LocalHistory", null);
        if(localHistoryGson == null) {
            return new SongieLocalHistory();
        }
        else {
            return FromGson(localHistoryGson);
        }
    }

    public static void RegisterOnChangeListener(Context context, SongieHistoryListener listener) {
        context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    public static void UnregisterOnChangeListener(Context context, SongieHistoryListener listener) {
        context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Sorts first so the kept tail holds the newest records. Example: with 5 records and count 3,
     * reqCount is 3 and index 2, so records 2 to 4 remain; with count 10 all 5 remain.
     */
    public void FilterLast(int count) {
        Sort();
        int reqCount = Math.min(List.size(), count);
        int index = List.size() - reqCount;
        List = List.subList(index, index + reqCount);
    }

    public String ToGson() {
        Gson gson = new Gson();
        return(gson.toJson(this));
    }

    public static SongieLocalHistory FromGson(String gson) {
        Gson g = new Gson();
        // Sorting here means every history returned by Read or FromGson is in time order, whatever
        // order was stored.
        SongieLocalHistory history = g.fromJson(gson, SongieLocalHistory.class);
        history.Sort();
        return history;
    }

    private void Sort() {
        Collections.sort(List, RecordsComparator.Instance());
    }
}
