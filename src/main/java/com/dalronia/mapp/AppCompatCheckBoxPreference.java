/*
 * A CheckBoxPreference whose widget area is drawn from the preference_switch_layout resource. Each
 * of the four constructors passes its arguments to the matching superclass constructor and then
 * sets that widget layout. The preference therefore looks the same whether it is inflated from XML
 * or built in code.
 */
package com.dalronia.mapp;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class AppCompatCheckBoxPreference extends CheckBoxPreference {
    public AppCompatCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }

    public AppCompatCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }

    public AppCompatCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }

    public AppCompatCheckBoxPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }
}
