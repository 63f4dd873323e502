package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stands in for the Google +1 button: a plain button; recommending through Google+ is not done.
 */
public class PlusOneButton extends Button {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String url, int activityRequestCode) {
    }
}
