/*
 * Contract the list adapter uses for a row: text, enabled and checked state, and an editing
 * bracket.
 */
package com.teltevan.songie.dynamiclist;

public interface ITextItem {
    public String toString();
    public void setString(String string);
    public boolean isEnabled();
    public boolean isChecked();
    public void setIsChecked(boolean newValue);

    public void startEditing();
    public void endEditing();
}
