/*
 * Plain list entry holding text with checked and enabled flags. isEditing is static, so a
 * startEditing call on any item makes every item ignore setString until some item calls
 * endEditing. The adapter relies on this around its own field updates.
 */
package com.teltevan.songie.dynamiclist;

import android.util.Log;

public class DynamicItem implements ITextItem{
    private static boolean isEditing;
    private String text;
    private boolean isChecked;
    private boolean isEnabled;

    public DynamicItem(String string, boolean isChecked, boolean isEnabled)
    {
        text = string;
        this.isChecked = isChecked;
        this.isEnabled = isEnabled;
    }

    /**
     * Leaves both flags false and the text empty.
     */
    public DynamicItem()
    {
        text = "";
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public void setString(String s) {
        if(!isEditing)
        {
            Log.d("Songie","actually changing text from: " + text + " to " + s);
            text = s;}
    }

    @Override
    public void startEditing() {isEditing = true;
    }

    @Override
    public void endEditing() {isEditing = false;

    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
