/*
 * Displays the listening history in a vertical RecyclerView, backed by TracksListAdapter, with an
 * empty-state view toggled from the adapter's item count. The toolbar's navigation icon acts as
 * back. Its clear menu opens a dialog that either removes records from the last 24 hours or
 * empties the history; both paths read SongieLocalHistory, change its List and save it back.
 */
package com.teltevan.songie;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.teltevan.songie.data.SongieHistoryRecord;
import com.teltevan.songie.data.SongieLocalHistory;
import com.teltevan.songie.view.TracksListAdapter;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class HistoryFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private View mEmptyListView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.history_fragment, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.historyToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's navigation icon delegates to the host activity's back handling.
                getActivity().onBackPressed();
            }
        });
        mRecyclerView = rootView.findViewById(R.id.HistoryList);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new TracksListAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);
        mEmptyListView = rootView.findViewById(R.id.EmptyHistoryListView);
        // Sets the empty view once for the adapter's initial contents; the observer below keeps it
        // in step afterwards.
        UpdateEmptyListView();
        // Only onChanged is overridden, so the empty view is refreshed on full data-set changes,
        // not on item-range notifications.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                UpdateEmptyListView();
            }
        });
        toolbar.inflateMenu(R.menu.history);
        toolbar.setOnMenuItemClickListener(this);
        return rootView;
    }

    private void UpdateEmptyListView ()
    {
        if (mAdapter != null)
        {
            // A count of zero shows the placeholder and any positive count hides it.
            if (mAdapter.getItemCount() == 0) mEmptyListView.setVisibility(View.VISIBLE);
            else if (mAdapter.getItemCount() > 0) mEmptyListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.clear_menu:
            {
                HandleClearHistory();
                break;
            }
            default:
            {
                // Any other item is passed to the fragment's onOptionsItemSelected, and its result
                // is returned.
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    private void HandleClearHistory ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setTitle(R.string.clear_history).setItems(R.array.clear_history_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index follows the order of R.array.clear_history_array: 0 clears the last
                // day and 1 clears everything. Cancel only dismisses the dialog.
                if (which == 0) ClearLastDay();
                else if (which == 1) ClearAll();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create();
        alertDialog.show();
    }

    private void ClearLastDay ()
    {
        SongieLocalHistory local = SongieLocalHistory.Read(getContext());
        GregorianCalendar now = new GregorianCalendar();
        long nowtime = now.getTimeInMillis();
        // Iterates over a copy so records can be removed from local.List without a
        // ConcurrentModificationException.
        List<SongieHistoryRecord> clone = new ArrayList<>(local.List);
        for (SongieHistoryRecord record : clone)
        {
            // Removes records younger than 86400000 ms, which is 24 hours. For example, a record
            // made 3 hours ago is removed, while one from 25 hours ago is kept.
            if(nowtime - record.Time.getTimeInMillis() < 86400000)
            {
                local.List.remove(record);
            }
        }
        // Changes reach storage only through Save; until it runs, the removals exist only in the
        // in-memory copy.
        local.Save(getContext());
    }

    private void ClearAll ()
    {
        SongieLocalHistory local = SongieLocalHistory.Read(getContext());
        // Empties the list and then persists the empty history.
        local.List.clear();
        local.Save(getContext());
    }
}
