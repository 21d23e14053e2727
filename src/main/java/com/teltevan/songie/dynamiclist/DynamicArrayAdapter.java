/*
 * Backs an editable, checkable, draggable list of ITextItem rows and keeps the whole list saved as
 * XML in shared preferences. getView either inflates and wires up a new row, or rebinds a recycled
 * row to a new position, replacing its checkbox listener and text watcher so edits reach the item
 * now shown. The drag handle reports touch-downs to the drag listener. Check changes, focus loss
 * and notifyDataSetChanged all call saveList, which writes only when the serialized list differs
 * from the last write. Programmatic field updates are bracketed by startEditing and endEditing so
 * watchers do not echo them back into items.
 */
package com.teltevan.songie.dynamiclist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.teltevan.songie.R;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicArrayAdapter<T extends ITextItem>
        extends ArrayAdapter<T> {

    /**
     * Id returned by getItemId for positions outside the id map.
     */
    final int INVALID_ID = -1;
    /**
     * Maps each row's EditText to the watcher currently attached, so a recycled row can detach its
     * old watcher before getting one bound to the new position.
     */
    final HashMap<View, TextWatcher> textWatchers = new HashMap<>();
    /**
     * Loaded once per adapter from assets: the regular face is for enabled items and the medium
     * face is for disabled ones.
     */
    private final Typeface regularTextTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");
    private final Typeface boldTextTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
    /**
     * Keyed by the item objects, so lookups rely on their equals and hashCode; equal items share
     * one entry, which keeps the later index.
     */
    final HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();
    final DynamicListView.DynamicListDragListener mDragListener;
    /**
     * Preference key under which saveList stores this list's XML.
     */
    String mListName;
    /**
     * Read once from the SongieFull preference; when false, every row's checkbox, drag handle and
     * text field are disabled and the text is dimmed.
     */
    boolean enabled;

    private final Handler handler = new Handler();
    private EditText lastFocusedEditText = null;


    /**
     * Each item gets its starting index as its id, e.g. [a, b, c] gives a=0, b=1, c=2, and these
     * ids stay with the items when they are moved.
     */
    public DynamicArrayAdapter(Context context, int textViewResourceId, ArrayList<T> mItemsList, String listName,
                               DynamicListView.DynamicListDragListener dragListener) {
        super(context, textViewResourceId, mItemsList);
        for (int i = 0; i < mItemsList.size(); i++) {
            mIdMap.put(mItemsList.get(i), i);
        }
        mDragListener = dragListener;
        mListName = listName;

        SharedPreferences settings = context.getSharedPreferences("SongiePreferences", 0);
        this.enabled = settings.getBoolean("SongieFull", false);
    }

    /**
     * Returns the id recorded for the item now at this position, so after c is dragged to the top,
     * position 0 yields 2; positions outside [0, map size) give INVALID_ID.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        T item = getItem(position);
        return mIdMap.get(item);
    }

    public long removeItemId(T object) {
        return mIdMap.remove(object);
    }


    /**
     * Every data change also persists the list before each item is logged.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        saveList();

        Log.d("Songie", "items changed");
        for(int i = 0; i<getCount(); i++)
        {
            Log.d("Songie", "item " + i + " : " + getItem(i));
        }
    }

    /**
     * Ids are reported as stable only on versions below KitKat.
     */
    @Override
    public boolean hasStableIds() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * A new row is filled and given all its listeners; a recycled row is compared with its item
     * and, unless it already matches, refreshed and given new listeners bound to this position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.drag_string_item, null);

            final View finalRowView = rowView;
            final T item = getItem(position);

            final CheckBox check = (CheckBox) rowView.findViewById(R.id.dynamicCheckBox);
            final EditText editText = (EditText) rowView.findViewById(R.id.dynamicTextView);

            // Brackets the field updates so that items such as DynamicItem ignore any setString
            // call made meanwhile.
            item.startEditing();
            Log.d("Songie", "Creating view at position:" + position + " for item: " + item + " checked: " + item.isChecked());

            editText.setText(item.toString());
            editText.setHint(R.string.new_item_hint);
            // setTextColor with a single color applies to every state, so a disabled field keeps
            // the default color instead of a greyed one.
            final int defTextColor = editText.getTextColors().getDefaultColor();
            editText.setEnabled(item.isEnabled());
            editText.setTextColor(defTextColor);
            if(item.isEnabled())
                editText.setTypeface(regularTextTypeface);
            else
                editText.setTypeface(boldTextTypeface);

            check.setChecked(item.isChecked());
            item.endEditing();

            final ImageView drag = (ImageView) rowView.findViewById(R.id.dragImageView);
            // On touch-down, adds the row's left and top to the touch point and passes the result,
            // with the pointer id, to the drag listener; returning false leaves the event
            // unconsumed.
            drag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mDragListener.onDragTouchDown(
                                (int) (finalRowView.getLeft() + event.getX()),
                                (int) (finalRowView.getTop() + event.getY()),
                                event.getPointerId(0)
                        );
                    }
                    return false;
                }
            });

            // Writes the new check state to whichever item sits at this position when the listener
            // fires, then saves.
            check.setOnCheckedChangeListener(
                    new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Log.d("Songie",
                                    "Setting check of position: "
                                            + position + " text: "
                                            + (getItem(position))
                                            + " to: " + isChecked
                                            + " item: " + item);
                            getItem(position).setIsChecked(isChecked);

                            saveList();
                        }
                    });


                // every freshly inflated row gets its own text watcher
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Guards against the list having shrunk since the row was bound; the edit
                        // goes to the item now at this position, not to the captured item.
                        if (position < getCount()) {
                            Log.d("Songie", "onTextChanged s: " + s + " on position: " + position + " where item: " + item.toString() + " current position item: " + getItem(position).toString());
                            getItem(position).setString(s.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                };
                // Recorded so the recycling path can remove this watcher.
                textWatchers.put(editText, watcher);
                editText.addTextChangedListener(watcher);
                // Text edits are saved when the field loses focus rather than on every keystroke.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus)
                        {
                            saveList();
                        }
                    }
                });


                // Non-full mode disables all three controls and dims the text to 30% opacity.
                if(!enabled) {
                    check.setEnabled(enabled);
                    drag.setEnabled(enabled);
                    editText.setEnabled(enabled);
                    editText.setAlpha(enabled ? 1.0f : 0.3f);
                }
        }
        else{

            final T item = getItem(position);

            final CheckBox check = (CheckBox) rowView.findViewById(R.id.dynamicCheckBox);
            final EditText editText = (EditText) rowView.findViewById(R.id.dynamicTextView);
            final ImageView drag = (ImageView) rowView.findViewById(R.id.dragImageView);



            // Returns the row unchanged, with its existing listeners, when its text, enabled state
            // and check state already match the item.
            if(editText.getText().equals(item.toString()) && editText.isEnabled() == item.isEnabled() &&
                    check.isChecked() == item.isChecked())
            {
                //no update needed
                return rowView;
            }


            item.startEditing();
            Log.d("Songie", "Creating view update at position:" + position + " for item: " + item + " checked: " + item.isChecked());

            // setText is called only when the text differs, so a matching field keeps its content
            // and the watchers do not fire.
            if(!editText.getText().toString().equals(item.toString())) {
                Log.d("Songie", "setting text from item " + item.toString() + " was before: " + editText.getText().toString());

                editText.setText(item.toString());
            }

            final int defTextColor = editText.getTextColors().getDefaultColor();
            editText.setEnabled(item.isEnabled());
            editText.setTextColor(defTextColor);
            if(item.isEnabled())
                editText.setTypeface(regularTextTypeface);
            else
                editText.setTypeface(boldTextTypeface);


            // Because this listener is swapped in before setChecked, the programmatic change
            // reaches the listener for this position, which writes the item's own value back,
            // instead of reaching the old position's item.
            check.setOnCheckedChangeListener(
                    new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Log.d("Songie",
                                    "Setting check of position: "
                                            + position + " text: "
                                            + (getItem(position))
                                            + " to: " + isChecked
                                            + " item: " + item);
                            getItem(position).setIsChecked(isChecked);

                            saveList();
                        }
                    });
            check.setChecked(item.isChecked());


                // Detaches the watcher bound to the previous position so that it stops writing
                // into that item. The setText above ran while that watcher was still attached;
                // with DynamicItem, whose editing flag is static, that write is ignored.
                editText.removeTextChangedListener(textWatchers.get(editText));
                TextWatcher watcher =  new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (position < getCount()) {
                            Log.d("Songie", "onTextChanged s: " + s + " on position: " + position + " where item: " + item.toString() + " current position item: " + getItem(position).toString());
                            getItem(position).setString(s.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                };
                editText.addTextChangedListener(watcher);
                textWatchers.put(editText, watcher);

                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            saveList();
                        }
                    }
                });

                if(!enabled) {
                    check.setEnabled(enabled);
                    drag.setEnabled(enabled);
                    editText.setEnabled(enabled);
                    editText.setAlpha(enabled ? 1.0f : 0.3f);
                }

                // Closed only after every field update, so none of those updates reaches an item
                // through setString.
                item.endEditing();
        }

        return rowView;
    }

    /**
     * XML of this adapter's last write; null until the first write, so the first save always
     * writes.
     */
    String lastSavedItems;
    /**
     * Copies the current items into an ArrayList, serializes it with XStream and compares the
     * result with the last write. For example, a focus loss with no change produces the same XML
     * and skips the write. commit writes synchronously.
     */
    private void saveList()
    {
        ArrayList<T> newItems = new ArrayList<>();

        for(int i=0; i<getCount(); i++)
            newItems.add(getItem(i));

        String newItemsXml = new XStream().toXML(newItems);

        if(newItemsXml.equals(lastSavedItems)) {
            Log.d("Songie", "Don't save items - are the same");
            return;
        }

        SharedPreferences settings = getContext().getSharedPreferences("SongiePreferences", 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString(mListName, newItemsXml);
        prefsEditor.commit();

        lastSavedItems = newItemsXml;
    }
}
