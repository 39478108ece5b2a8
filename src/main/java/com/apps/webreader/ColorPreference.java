package com.apps.webreader;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of colours whose values are ARGB numbers, stored as ints: the readers read "fontcolor"
 * and "backgroundcolor" with getInt.
 */
public class ColorPreference extends ListPreference {

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (!getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return String.valueOf(getPersistedInt(0));
    }
}
