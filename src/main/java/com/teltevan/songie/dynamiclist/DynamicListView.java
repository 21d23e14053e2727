package com.teltevan.songie.dynamiclist;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.teltevan.songie.R;

import java.util.ArrayList;

/**
 * List of checkable text rows that are reordered by dragging a row's handle; dropping a row on
 * the remove button deletes it. Every change is saved by the adapter under the list name.
 */
public class DynamicListView<T extends ITextItem> extends ListView {

    /**
     * Called by a row's drag handle when it is touched, with the point in list coordinates.
     */
    public interface DynamicListDragListener {
        void onDragTouchDown(int x, int y, int pointerId);
    }

    private final String mListName;
    private ArrayList<T> mItems;
    private View mRemoveButton;
    private DynamicArrayAdapter<T> mAdapter;

    /**
     * The item being dragged and its current position; null while no drag is going on.
     */
    private T mDraggedItem;
    private int mDraggedPosition;
    private int mActivePointerId;

    public DynamicListView(Context context, String listName) {
        super(context);
        mListName = listName;
    }

    /**
     * Must run before the list is touched, since the adapter, items and remove button are null
     * until then. The caller's items list is kept, so the caller sees every reorder and removal.
     */
    public void init(Context context, ArrayList<T> items, View removeButton) {
        mItems = items;
        mRemoveButton = removeButton;
        mAdapter = new DynamicArrayAdapter<T>(context, R.layout.drag_string_item, items, mListName, mDragListener);
        setAdapter(mAdapter);
    }

    /**
     * Shows the items as they are now, with a new adapter so that every item has an id, and saves
     * them.
     */
    public void UpdateItems(Context context) {
        init(context, mItems, mRemoveButton);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter reads whether its rows are editable when it is made, so a change rebuilds it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        boolean changed = enabled != isEnabled();
        super.setEnabled(enabled);
        // Before init has run there is no adapter to rebuild.
        if (changed && mAdapter != null) {
            init(getContext(), mItems, mRemoveButton);
        }
    }

    private final DynamicListDragListener mDragListener = new DynamicListDragListener() {
        @Override
        public void onDragTouchDown(int x, int y, int pointerId) {
            startDrag(x, y, pointerId);
        }
    };

    private void startDrag(int x, int y, int pointerId) {
        int position = pointToPosition(x, y);
        // A touch on a disabled list, or outside every row, starts no drag.
        if (!isEnabled() || position == INVALID_POSITION) {
            return;
        }
        mDraggedItem = mAdapter.getItem(position);
        mDraggedPosition = position;
        mActivePointerId = pointerId;
        // The remove button shows only while a drag is going on, and endDrag hides it again.
        mRemoveButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drag going on, the list handles touches as usual, scrolling included.
        if (mDraggedItem == null) {
            return super.onTouchEvent(event);
        }
        // Only the pointer that touched the handle moves the item. findPointerIndex gives -1 when
        // that pointer is not in the event.
        int pointerIndex = event.findPointerIndex(mActivePointerId);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pointerIndex >= 0) {
                    moveDraggedItem((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drop anywhere but the remove button leaves the item where the last move put
                // it.
                if (pointerIndex >= 0 && isOverRemoveButton(event.getX(pointerIndex), event.getY(pointerIndex))) {
                    mAdapter.removeItemId(mDraggedItem);
                    mItems.remove(mDraggedItem);
                    mAdapter.notifyDataSetChanged();
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Every event of a drag is consumed, so the list does not scroll underneath it.
        return true;
    }

    private void moveDraggedItem(int x, int y) {
        int position = pointToPosition(x, y);
        // Staying over the same row, or over no row, moves nothing.
        if (position == INVALID_POSITION || position == mDraggedPosition) {
            return;
        }
        // Remove, then insert at the target. For example, dragging index 1 to 3 in [a, b, c, d]
        // gives [a, c, d, b].
        mItems.remove(mDraggedPosition);
        mItems.add(position, mDraggedItem);
        mDraggedPosition = position;
        mAdapter.notifyDataSetChanged();
    }

    private boolean isOverRemoveButton(float x, float y) {
        int[] listLocation = new int[2];
        // Touch points are relative to the list, so both views are compared in screen coordinates.
        // A point (10, 20) in a list placed at (0, 300) is tested as (10, 320).
        getLocationOnScreen(listLocation);
        int[] removeLocation = new int[2];
        mRemoveButton.getLocationOnScreen(removeLocation);
        Rect removeRect = new Rect(removeLocation[0], removeLocation[1],
                removeLocation[0] + mRemoveButton.getWidth(), removeLocation[1] + mRemoveButton.getHeight());
        return removeRect.contains(listLocation[0] + (int) x, listLocation[1] + (int) y);
    }

    private void endDrag() {
        // Clearing the item is what ends the drag for onTouchEvent. Position and pointer stay as
        // they are until the next startDrag sets them.
        mDraggedItem = null;
        mRemoveButton.setVisibility(View.INVISIBLE);
    }
}
